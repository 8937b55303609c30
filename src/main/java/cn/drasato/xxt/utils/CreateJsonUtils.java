/*
 * Builds the query URL for the video list from the stored user's JSON profile. The org, type,
 * stage and grade ids are read as integers, and the directors array becomes LevelCode entries. The
 * org type decides whether province, city and area come from each entry's code or its regionCode.
 * Only the codes that were found go into the URL, followed by the org fields and an empty pageNo
 * value that the caller fills in. A malformed profile shows a network-error toast and gives null.
 */
package cn.drasato.xxt.utils;

import android.content.Context;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.LevelCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼接字符串 获取视频列表
 *
 */
public class CreateJsonUtils {

	/**
	 * Log tag used when the profile JSON cannot be parsed.
	 */
	private static final String TAG = "HomeStudyFragment";
	private static final String AREACODE = "areaCode";
	private static final String CITYCODE = "cityCode";
	private static final String PROVINCECODE = "provinceCode";
	private static final String ORGID = "orgId";
	private static final String GRADEID = "gradeId";
	private static final String KLASSES = "klasses";
	private static final String STAGEID = "stageId";
	private static final String ORGTYPE = "orgType";
	private static final String PAGENO = "pageNo";

	/**
	 * Every built URL starts with this base plus the ? that opens the query string.
	 */
	private static final String VIDEOLIST_URL = URL.ViDEO_LIST + "?";

	/**
	 * pageNo 由调用传过来
	 *
	 * @param context
	 * @return 业务下载视频列表的url
	 */
	public static String createVideoListJson(Context context) {
		List<LevelCode> levelCodeList = new ArrayList<LevelCode>();
		try {
			XXTUser xxtUser = UserStoreUtil.getXXTUser(context);
			String provinceCode = null;
			String cityCode = null;
			String areaCode = null;
			String orgId = null;
			String orgType = null;
			String stageId = null;
			String gradeId = null;
			// The stored user's profile JSON supplies every value used below.
			JSONObject json = xxtUser.getJsonObject();
			// org信息
			orgId = json.getInt(ORGID) + "";
			orgType = json.getInt(ORGTYPE) + "";
			stageId = json.getInt(STAGEID) + "";
			gradeId = json.getInt(GRADEID) + "";

			// 地区code进行分割
			JSONArray directorsArray = json.getJSONArray("directors");
			LevelCode levelCode;
			int level;
			String code;
			String regionCode;
			for (int i = 0; i < directorsArray.length(); i++) {
				JSONObject directors = directorsArray.getJSONObject(i);
				// A director without a level gets 0 and so matches none of the levels 1 to 3
				// below; a missing code or regionCode stays null.
				level = directors.optInt("level", 0);
				code = directors.optString("code", null);
				regionCode = directors.optString("regionCode", null);
				levelCode = new LevelCode(level, code, regionCode);
				levelCodeList.add(levelCode);
			}
			int orgTypeValue = json.getInt(ORGTYPE);
			// 获取地区信息
			if (orgTypeValue == 4) {
				// Level 1 fills provinceCode, level 2 cityCode and level 3 areaCode; if two
				// entries share a level, the later one wins.
				for (int i = 0; i < levelCodeList.size(); i++) {
					if (levelCodeList.get(i).getLevel() == 3) {
						areaCode = levelCodeList.get(i).getCode();
					}
					if (levelCodeList.get(i).getLevel() == 2) {
						cityCode = levelCodeList.get(i).getCode();
					}
					if (levelCodeList.get(i).getLevel() == 1) {
						provinceCode = levelCodeList.get(i).getCode();
					}
				}
				// The list is only scratch space for this call, so it is emptied once the codes
				// are picked.
				levelCodeList.clear();
			} else if (orgTypeValue == 2) {
				for (int i = 0; i < levelCodeList.size(); i++) {
					if (levelCodeList.get(i).getLevel() == 3) {
						areaCode = levelCodeList.get(i).getRegionCode();
					}
					if (levelCodeList.get(i).getLevel() == 2) {
						cityCode = levelCodeList.get(i).getRegionCode();
					}
					if (levelCodeList.get(i).getLevel() == 1) {
						provinceCode = levelCodeList.get(i).getRegionCode();
					}
				}
				levelCodeList.clear();
			}
			// 拼接url
			StringBuilder sb = null;
			// The eight branches cover every null or non-null mix of the three codes, so one of
			// them always returns. Present codes keep the order province, city, area, each
			// followed by &. Example: province 11, no city and area 1101 give
			// ...?provinceCode=11&areaCode=1101&orgId=...&pageNo=.
			if (areaCode != null && provinceCode != null && cityCode != null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(PROVINCECODE).append("=").append(provinceCode)
						.append("&").append(CITYCODE).append("=")
						.append(cityCode).append("&").append(AREACODE)
						.append("=").append(areaCode).append("&")
						.append(ORGID).append("=").append(orgId).append("&")
						.append(ORGTYPE).append("=").append(orgType)
						.append("&").append(STAGEID).append("=")
						.append(stageId).append("&").append(GRADEID)
						.append("=").append(gradeId).append("&").append(PAGENO)
						.append("=");
				return sb.toString();
			} else if (areaCode == null && provinceCode == null && cityCode == null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(ORGID).append("=").append(orgId).append("&")
						.append(ORGTYPE).append("=").append(orgType)
						.append("&").append(STAGEID).append("=")
						.append(stageId).append("&").append(GRADEID)
						.append("=").append(gradeId).append("&").append(PAGENO)
						.append("=");
				return sb.toString();
			} else if (areaCode == null && provinceCode != null
					&& cityCode != null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(PROVINCECODE).append("=").append(provinceCode)
						.append("&").append(CITYCODE).append("=")
						.append(cityCode).append("&").append(ORGID)
						.append("=").append(orgId).append("&").append(ORGTYPE)
						.append("=").append(orgType).append("&")
						.append(STAGEID).append("=").append(stageId)
						.append("&").append(GRADEID).append("=")
						.append(gradeId).append("&").append(PAGENO)
						.append("=");
				return sb.toString();
			} else if (areaCode != null && provinceCode == null
					&& cityCode != null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(CITYCODE).append("=").append(cityCode).append("&")
						.append(AREACODE).append("=").append(areaCode)
						.append("&").append(ORGID).append("=").append(orgId)
						.append("&").append(ORGTYPE).append("=")
						.append(orgType).append("&").append(STAGEID)
						.append("=").append(stageId).append("&")
						.append(GRADEID).append("=").append(gradeId)
						.append("&").append(PAGENO).append("=");
				return sb.toString();
			} else if (areaCode != null && provinceCode != null
					&& cityCode == null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(PROVINCECODE).append("=").append(provinceCode)
						.append("&").append(AREACODE).append("=")
						.append(areaCode).append("&").append(ORGID)
						.append("=").append(orgId).append("&").append(ORGTYPE)
						.append("=").append(orgType).append("&")
						.append(STAGEID).append("=").append(stageId)
						.append("&").append(GRADEID).append("=")
						.append(gradeId).append("&").append(PAGENO)
						.append("=");
				return sb.toString();
			} else if (areaCode == null && provinceCode == null
					&& cityCode != null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(CITYCODE).append("=").append(cityCode).append("&")
						.append(ORGID).append("=").append(orgId).append("&")
						.append(ORGTYPE).append("=").append(orgType)
						.append("&").append(STAGEID).append("=")
						.append(stageId).append("&").append(GRADEID)
						.append("=").append(gradeId).append("&").append(PAGENO)
						.append("=");
				return sb.toString();
			} else if (areaCode != null && provinceCode == null
					&& cityCode == null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(AREACODE).append("=").append(areaCode).append("&")
						.append(ORGID).append("=").append(orgId).append("&")
						.append(ORGTYPE).append("=").append(orgType)
						.append("&").append(STAGEID).append("=")
						.append(stageId).append("&").append(GRADEID)
						.append("=").append(gradeId).append("&").append(PAGENO)
						.append("=");
				return sb.toString();
			} else if (areaCode == null && provinceCode != null
					&& cityCode == null) {
				sb = new StringBuilder(VIDEOLIST_URL);
				sb.append(PROVINCECODE).append("=").append(provinceCode)
						.append("&").append(ORGID).append("=")
						.append(orgId).append("&").append(ORGTYPE).append("=")
						.append(orgType).append("&").append(STAGEID)
						.append("=").append(stageId).append("&")
						.append(GRADEID).append("=").append(gradeId)
						.append("&").append(PAGENO).append("=");
				return sb.toString();
			}
		} catch (JSONException e) {
			Toast.makeText(context, context.getResources().getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			LogUtils.d(TAG, "解析UerJson失败;" + e.getMessage());
		}
		// Reached only after a JSONException, since the branches above return in every other case.
		return null;
	}
}
