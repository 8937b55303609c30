/*
 * Holds the signed-in user's profile, built from the server's user JSON and kept alongside that
 * JSON. The string constructor parses the flat fields, then the optional roleParent, school,
 * directors and klasses parts, deriving values such as areaOrgType, areaOrgIds and a fallback
 * class name. The source JSONObject is kept so toJson can hand it to UserStoreUtil for storage;
 * only some setters write their changes back into it. Java serialization stores the fields plus
 * the JSON as text, since the JSONObject itself is transient.
 */
package cn.drasato.xxt;

import android.text.TextUtils;

import cn.drasato.xxt.utils.SystemUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XXTUser implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long      serialVersionUID  = 1L;
    /** 头像URL */
    private final static String    ICON_NAME         = "avatar";
    /** 用户名 */
    private final static String    NAME_NAME         = "name";
    /** 用户昵称 */
    private final static String    SIGNATURE_NAME    = "remark";
    /** 性别 */
    private final static String    SEX_NAME          = "gender";
    /** 年级id */
    private final static String    GRADE_ID          = "gradeId";
    /** 班级id */
    private final static String    CLASS_ID          = "id";
    /** 激活时间，时间戳 */
    private final static String    ACTIVATION_TIME   = "activationTime";
    /** 唯一标识符 */
    private final static String    UID_NAME          = "systemId";
    /** 登录token */
    private final static String    SID_NAME          = "loginToken";
    /** 电话号码 */
    private final static String    PHONE_NAME        = "mobile";
    /** Email */
    private final static String    EMAIL_NAME        = "email";
    /** 环信ID */
    private final static String    EASE_ID           = "easemobId";
    /** 环信pwd */
    private final static String    EASE_PWD          = "easemobPw";
    /** 选择的班级数组 */
    private final static String    KLASSES           = "klasses";
    /** 选择的班级名称 */
    private final static String    CLASS_NAME        = "className";
    private final static String    CLASS_NUMBER      = "classNumber";
    /**
     * The grade name is read from the key "grade", while the grade id comes from "gradeId".
     */
    private final static String    GRADE_NAME        = "grade";
    /** 管理员管理的区域 */
    private final static String    DIRECTORS         = "directors";
    private final static String    DIRECTORS_NAME    = "directors_name";
    private final static String    DIRECTORS_ID      = "id";

    /** 学校 */
    private final static String    SCHOOL            = "school";

    /**
     * Read from the nested roleParent object, not the top level.
     */
    private final static String    ORG_ID             = "orgId";

    private final static String    ORG_TYPE           = "orgType";

 // 角色信息
    private final static String    ROLE_PARENT        = "roleParent";

    /** 头像URL */
    private String icon;
    /** 性别 */
    private int                    sex;
    /** 用户名 */
    private String name;
    /** 用户昵称 */
    private String signature;
    /** 唯一标识符 */
    private String uid;
    /** 登录token */
    private String sid;
    /** 电话号码 */
    private String phone;
    /** Email */
    private String email;
    /** 年级ID */
    private String gradeId;
    /** 激活时间，时间戳 */
    private long activationTime;
    /** 环信id */
    private String easeId;
    /** 环信pwd */
    private String easePwd;
    /** 选择的学生班级名字 */
    private String className;
    /** 选择的学生班级id */
    private String classId;
    /** 年级名称 */
    private String gradeName;
    /** 选择的学生班级编号 */
    private String classNumber;

    /**
     * orgType and orgId stay null unless the JSON has a roleParent object.
     */
    private String orgType;
    
    private String orgId;
    
    

    /**
     * 管理员所管理区域的地址，以 level 为键
     */
    private HashMap<String, String> directorsArea;
    /**
     * Director id per level, filled by parseDirectors alongside the other two maps; all three are
     * null when the JSON has no directors array.
     */
    private HashMap<String, String> directorsAreaId;
    /**
     * 管理员所管理区域的名称，以 level 为键
     */
    private HashMap<String, String> directorsAreaName;
    /** 管理员的机构类型 */
    private String                  orgTypeDirector;
    

    /**
     * Returns the map itself, so changes a caller makes to it alter this user's state.
     */
    public HashMap<String, String> getDirectorsAreaId() {
        return directorsAreaId;
    }

    public void setDirectorsAreaId(HashMap<String, String> directorsAreaId) {
        this.directorsAreaId = directorsAreaId;
    }

    public String getOrgTypeDirector() {
        return orgTypeDirector;
    }

    public void setOrgTypeDirector(String orgTypeDirector) {
        this.orgTypeDirector = orgTypeDirector;
    }

    /**
     * schoolName and schoolAddr come from the nested school object; areaOrgType is derived from
     * sid and areaOrgIds from the directors ids in the constructor.
     */
    private String schoolName;
    private String schoolAddr;
    private String areaOrgType ;
    private String areaOrgIds ;

    public String getSchoolAddr() {
        return schoolAddr;
    }

    public HashMap<String, String> getDirectorsAreaName() {
        return directorsAreaName;
    }

    public void setDirectorsAreaName(HashMap<String, String> directorsAreaName) {
        this.directorsAreaName = directorsAreaName;
    }

    public HashMap<String, String> getDirectorsArea() {
        return directorsArea;
    }

    public void setDirectorsArea(HashMap<String, String> directorsArea) {
        this.directorsArea = directorsArea;
    }

    /**
     * Source JSON. Only the setters that call putOpt change it; the others change just the field.
     * JSONObject is not Serializable, so it is written as its text (writeObject / readObject).
     */
    private transient JSONObject jsonObject = new JSONObject();

    /**
     * Leaves every field at its default; toJson then returns "{}".
     */
    public XXTUser() {
    }

    /**
     * A missing "directors" or "klasses" array (e.g. a user who manages no area) is skipped; the
     * other fields are still read.
     */
    public XXTUser(String jsonstr) {
        // Malformed text makes the JSONObject constructor throw, which is caught silently: all
        // fields stay unset and jsonObject remains the empty default.
        try {
            jsonObject = new JSONObject(jsonstr);

            this.sid = SystemUtil.optString(jsonObject, SID_NAME, null);

            this.icon = SystemUtil.optString(jsonObject, ICON_NAME, null);

            this.uid = SystemUtil.optString(jsonObject, UID_NAME, null);
          
            this.name = SystemUtil.optString(jsonObject, NAME_NAME, null);

            this.phone = SystemUtil.optString(jsonObject, PHONE_NAME, null);

            this.email = SystemUtil.optString(jsonObject, EMAIL_NAME, null);

            this.signature = SystemUtil.optString(jsonObject, SIGNATURE_NAME, null);

            this.easeId = SystemUtil.optString(jsonObject, EASE_ID, null);

            this.easePwd = SystemUtil.optString(jsonObject, EASE_PWD, null);


            // Top-level orgType is stored as orgTypeDirector; roleParent's orgType goes into
            // orgType below.
            this.orgTypeDirector = SystemUtil.optString(jsonObject, ORG_TYPE, null);

            this.gradeName =  SystemUtil.optString(jsonObject, GRADE_NAME, null);
            
            // Goes through the setter, which only sets the field.
            this.setGradeId(  SystemUtil.optString(jsonObject, GRADE_ID, null) );
            
        
            // optInt and optLong fall back to 0 when the key is missing or its value is not
            // numeric.
            this.sex = jsonObject.optInt(SEX_NAME, 0);
            
            this.activationTime = jsonObject.optLong(ACTIVATION_TIME, 0L);

            // Each nested part is optional; optJSONObject and optJSONArray return null when the
            // key is missing or holds another type, and the matching block below is skipped.
            JSONObject roleParentObj = jsonObject.optJSONObject(ROLE_PARENT);
            
            // 学校信息
            JSONObject schoolObj = jsonObject.optJSONObject(SCHOOL);

            JSONArray directArray = jsonObject.optJSONArray(DIRECTORS);

            JSONArray klassesArray = jsonObject.optJSONArray(KLASSES);


            if( roleParentObj != null ){
                this.orgId = roleParentObj.optString(ORG_ID, null);
                this.orgType = roleParentObj.optString(ORG_TYPE, null);
            }
            
            if( sid != null ){
                // When sid has at least two characters and the second has char code 49,
                // areaOrgType is "1"; any other sid, including a one-character one, gives "3", and
                // a null sid leaves it null.
                this.areaOrgType =( sid.length() > 1 && 49 == sid.charAt(1))?"1":"3";
            }
           

            
            if( directArray != null ){
                
                // Both run only when directors exists, so a user without it keeps areaOrgIds and
                // the director maps null.
                this.areaOrgIds = parseAreaOrgIds( directArray );
                parseDirectors(directArray);
            }
            
            if( klassesArray != null ){
                // Class name, id and number are all taken from the first klasses element only;
                // later elements are ignored.
                this.className = getFromArrayByTag( klassesArray , CLASS_NAME);
                if( TextUtils.isEmpty(className) ){
                    
                }
                this.classId = getFromArrayByTag( klassesArray , CLASS_ID );
                this.classNumber = getFromArrayByTag( klassesArray , CLASS_NUMBER );

                //防止出现Null类型
                if("null".equals(className)){
                    className = null;
                }
                
                // As with className just above, a value that is literally the text "null" is
                // treated as missing, so the fallback below can apply.
                if("null".equals(classNumber)){
                    classNumber = null;
                }
                
                // Fallback name: with no class name and classNumber "3", className becomes "3"
                // followed by the class_letter string resource.
                if( TextUtils.isEmpty(className) && !TextUtils.isEmpty(classNumber) && !classNumber.equals("null")){
                    className = classNumber + ApplicationContext.getInstance().getResources().getString(R.string.class_letter);
                }
            }
            
            
            if( schoolObj != null ){
                // schoolName defaults to null, but optString without a fallback gives schoolAddr
                // an empty string when addressDetail is missing.
                this.schoolName = schoolObj.optString( NAME_NAME , null);
                this.schoolAddr = schoolObj.optString( "addressDetail" );
            }
            
            
        } catch (JSONException e) {
        }
    }

    /**
     * 通过解析 directors 字段获取管理员所管理的区域信息
     * @param directArray
     */
    private  void parseDirectors(JSONArray directArray) {
        // Rebuilds the three maps, each keyed by the element's level: for
        // {"level":"2","name":"A","id":"9","addressDetail":"B"} the maps get 2→B, 2→A and 2→9.
        // Elements sharing a level overwrite earlier ones, and a missing level becomes a null key.
        // A JSONException on one element is printed and the loop continues with the next.
        if( directArray != null ){
            
            directorsArea = new HashMap<String, String>();
            
            directorsAreaName = new HashMap<String, String>();
            
            directorsAreaId = new HashMap<String,String>();
            
            int length = directArray.length();
            
            for ( int i = 0 ; i < length ; i++ ) {
                
                try {
                    if ( !directArray.isNull(i) ) {
                        
                        directorsArea.put( directArray.getJSONObject(i).optString("level" , null ), directArray.getJSONObject(i).optString("addressDetail" , null ));
                    
                    }
                    
                    directorsAreaName.put( directArray.getJSONObject(i).optString("level" , null ), directArray.getJSONObject(i).optString("name" , null ));
                    directorsAreaId.put( directArray.getJSONObject(i).optString("level" , null ), directArray.getJSONObject(i).optString("id" , null ));
                    
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }

               
            }
            
        }
        
    }

    /**
     * 获取 Klasses 数组中第一个对象里 tag 对应的值
     * @param klassesArray
     * @return
     */
    private String  getFromArrayByTag( JSONArray klassesArray ,String tag) {
        String  result = null;
        // Returns null when the array is empty, the first element is JSON null, or the tag is
        // missing or JSON null in that element; otherwise its value as a string.
        if( klassesArray != null && klassesArray.length() >= 1) {
        
            try {
                if(! klassesArray.isNull(0)){
                    JSONObject jsonObject = ( JSONObject ) klassesArray.get(0);
                    if( !jsonObject.isNull( tag ) ){
                        result = jsonObject.optString( tag, null );
                    }
                }
               
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        return result;
    }
    /**
     * classId
     * @param klassesArray
     */
    private String getClassId(JSONArray klassesArray) {
      String result = null;
       try {
          // optString without a fallback returns an empty string when id is missing; a
          // JSONException, such as from an empty array, is printed and null returned.
          result = ((JSONObject)klassesArray.get(0)).optString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
       return result;
    }
     
    /**
     * 获取集合中的id，以逗号拼接
     * @param directArray
     * @return
     */
    private String parseAreaOrgIds( JSONArray directArray ) {
        // Joins each element's id with commas: [{"id":"5"},{"id":"9"}] gives "5,9", and an empty
        // array gives the empty string. Elements without an id add nothing.
        String result = null;
        if( directArray != null ){
            int length = directArray.length();
            StringBuilder builder = new StringBuilder();
            JSONObject jsonObject = null;
            String orgId = null;
            for (int i = 0; i < length ; i ++ ) {
                try {

                    orgId = null;

                    jsonObject = (JSONObject) directArray.get(i);

                    orgId = jsonObject != null ? jsonObject.optString("id", null) : null;

                    if (orgId != null) {
                        builder.append(orgId);
                        if (i < length - 1) {
                            builder.append(",");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result = builder.toString();
        } 
              
        return result;
    }

    public String toJson() {
        // Setters that only set a field, such as setClassName or setEaseId, leave no trace here,
        // so a user saved through UserStoreUtil and read back loses those changes; derived values
        // like areaOrgType are recomputed on read.
        return jsonObject.toString();
    }

    /**
     * Writes the non-transient fields first and then the JSON text; readObject must read them in
     * the same order.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.defaultWriteObject();
        out.writeObject(jsonObject.toString());
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Unparseable text is reported as InvalidObjectException so deserialization fails
            // instead of leaving jsonObject unset.
            jsonObject = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new java.io.InvalidObjectException(e.getMessage());
        }
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
        try {
            // putOpt ignores a null value, so clearing the icon to null leaves the old avatar in
            // the JSON that toJson returns.
            jsonObject.putOpt(ICON_NAME, icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        try {
            // put, not putOpt: a null phone (unbound) removes the stored one
            jsonObject.put(PHONE_NAME, phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        try {
            // As with setIcon, a null email leaves the stored value in place; setPhone differs
            // because it uses put.
            jsonObject.putOpt(EMAIL_NAME, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
        try {
            // A null signature likewise leaves the old remark in the JSON.
            jsonObject.putOpt(SIGNATURE_NAME, signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getSex() {
        return sex ;
    }

    public void setSex(int sex) {
        this.sex = sex;
        try {
            // An int is never null, so putOpt always writes the sex.
            jsonObject.putOpt(SEX_NAME, sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(long activationTime) {
        this.activationTime = activationTime;
        try {
            jsonObject.putOpt(ACTIVATION_TIME, activationTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSid() {
        return sid;
    }


    public String getEaseId() {
        return easeId;
    }

    public void setEaseId(String easeId) {
        this.easeId = easeId;
    }

    public String getEasePwd() {
        return easePwd;
    }

    public void setEasePwd(String easePwd) {
        this.easePwd = easePwd;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getAreaOrgIds() {
        return areaOrgIds;
    }

    public void setAreaOrgIds(String areaOrgIds) {
        this.areaOrgIds = areaOrgIds;
    }


    public String getAreaOrgType() {
        return areaOrgType;
    }

    public void setAreaOrgType(String areaOrgType) {
        this.areaOrgType = areaOrgType;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
    
    
    
    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public String getClassName() {
        return className;
    }
    
    public String getClassNumber() {
        return classNumber;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    /**
     * Returns a detached copy made by reparsing, so changes to it leave this user unchanged. It is
     * empty when no JSON was parsed.
     */
    public JSONObject getJsonObject() {
        JSONObject xxtUserObject = null;
        
        if( jsonObject != null ){
            try {
                xxtUserObject = new JSONObject( jsonObject.toString() );
            } catch (JSONException e) {
            }
        }
            
        return xxtUserObject;
    }

    

}
