/*
 * Renders a notice passed in the intent as "note" inside a WebView. getData builds a whole HTML
 * page: the title, time and issuer are escaped, then the note's content is inserted as markup.
 * initView then shows a loading dialog and the title, and initWebView loads the page. When loading
 * finishes, the web client injects script that gives every image a click handler calling the
 * "imagelistner" bridge, and closes the dialog; an error also closes it. The order in onCreate
 * matters: content must exist before initWebView loads it.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.Note;
import cn.drasato.xxt.utils.DateUtil;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.view.XDialog;

import java.util.ArrayList;

/**
 * 处理消息里的通知消息
 * 
 */

@SuppressLint("JavascriptInterface")
public class MsgNoteActivity extends BaseActivity {

	private String content;
	WebView webView;
	private Note note;
	private TextView titleTv;
	private XDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_note);

		getData(); 
		initView();
		initWebView();
	}
	
	private void getData() {
		note = (Note) getIntent().getSerializableExtra("note");
		toHtmlPage();
	}
	
	private void toHtmlPage() {
		// Title, time and issuer go through String.valueOf and htmlEncode, so null shows as the
		// text "null" and markup characters appear as plain text; the viewport and styles make
		// images fill the width with height scaled.
		String html = "<html><head><meta http-equiv='Content-Type' content='text/html;' charset='utf-8'><title>demo</title><meta name='viewport' content='width=device-width' /></head>"
				+"<style type='text/css'>.notice_title{text-align:left;word-break:break-all;word-wrap:break-word;font-weight: 800;}"
				+".info{color: #999999;display: inline-block ;font-size: 0.9em;}"
				+".img-container-200{display:block !important;margin-top:0.5em;width: 100% !important;height: auto !important;}"
				+"img{width: 100% !important;height: auto !important;max-width: initial !important;max-height: initial !important;}</style>"
				+"<body><!-- 标题 -->"
				+"<h3 class='notice_title'>" + TextUtils.htmlEncode(String.valueOf(note.getTitle())) +"</h3>"
				+"<!-- 时间 发布人 -->"
				+"<div class='info'><span>"+TextUtils.htmlEncode(String.valueOf(DateUtil.showTime(Long.valueOf(note.getTime()))))+"</span><span style='margin-left:1em;'>"+TextUtils.htmlEncode(String.valueOf(note.getIssuer()))+"</span></div>"
				+"<div style='word-wrap:break-word;'>";
				
		// The body is appended without encoding, so its own tags, including img elements, render
		// as markup; the image click script depends on that.
		String body = note.getContent();
		String end = "</div></body></html>";
		content = html + body + end;
	}

	private void initWebView() {
		webView = (WebView) findViewById(R.id.wb_details);
		// Single-column layout with a wide viewport and overview mode fits the page to the screen
		// width, and zoom is turned off.
		if (!TextUtils.isEmpty(content)) {
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setSupportZoom(false); 
			settings.setBuiltInZoomControls(false);
			//为图片添加点击事件
			webView.addJavascriptInterface(new JavascriptInterface(getApplicationContext()), "imagelistner");
			// 设置setWebChromeClient对象
			webView.setWebChromeClient(new MyWebChromeClient());
			// 设置setWebViewClient对象
			webView.setWebViewClient(new MyWebViewClient());
			// With a null base URL the string itself is loaded as a text/html page decoded as
			// utf-8.
			webView.loadDataWithBaseURL(null,content, "text/html", "utf-8",null);
		}
	}

	 /**
	  * Object exposed to page script; openImage carries the JavascriptInterface annotation, which
	  * newer Android requires before a method can be called from JavaScript.
	  */
	 public class JavascriptInterface{

	        private Context context;
	        public JavascriptInterface(Context context){this.context=context;}
	        @android.webkit.JavascriptInterface
	        public void openImage(String img){
	            // Receives all image URLs joined by commas; split drops the trailing empty piece,
	            // so "a.jpg,b.jpg," yields two entries.
	            String [] imgs=img.split(",");
	            ArrayList<String> imgsUrl=new ArrayList<String>();
	            for(String i:imgs){
	            	imgsUrl.add(i);
	                LogUtils.i("图片的URL>>>>>>>>>>>>>>>>>>>>>>>",i);
	            }
	        }
	    }
	
	private void initView() {
		titleTv = (TextView) findViewById(R.id.title);
		// The dialog is shown before the page starts loading and is dismissed by MyWebViewClient
		// when loading finishes or fails.
		progressDialog = XDialog.buildSucDialog(this, R.layout.common_loading);
		progressDialog.show();
		
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText(note.getTitle());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// JavaScript is enabled again at start and finish so the click script injected next
			// can run.
			view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);//html加载完成之后，添加监听图片的点击js函数
            // The script is injected only after the page has loaded, so every img element already
            // exists.
            addImageClickListner();
            progressDialog.dismiss();
            // The web view is made visible here, after loading is done and the dialog has closed.
            webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Closing the dialog on error too keeps a failed load from leaving the spinner up.
			progressDialog.dismiss();
			super.onReceivedError(view, errorCode, description, failingUrl);// 加载页面错误

		}

	}

	private class MyWebChromeClient extends WebChromeClient{
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}
	}

    /**
     * All handlers share imgurl, which is fully built before any click, so tapping any of two
     * images sends "u1,u2," rather than just the tapped URL.
     */
    private void addImageClickListner() {
    	//这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
    	webView.loadUrl("javascript:(function(){" +
		"var objs = document.getElementsByTagName(\"img\");" +
		"var imgurl=''; " +
		"for(var i=0;i<objs.length;i++) " +
		" {" +
		"imgurl+=objs[i].src+',';" + 
		"    objs[i].onclick=function()  " +
		"    {  " +
		"        window.imagelistner.openImage(imgurl);  " +
		"    }  " +
		"}" +
		"})()");
}
	
	public void back(View v) {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the page text, note and dialog references when the activity is destroyed.
		if (content != null) {
			content = null;
		}
		if (note != null) {
			note = null;
		}
		if (progressDialog != null) {
			progressDialog = null;
		}
	}


}
