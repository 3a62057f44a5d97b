/*
 * Carries one user's profile as public fields, keeping ids alongside their text forms for grade,
 * gender, province, city, district and school; toString prints a subset of them.
 */
package com.dralatro.provider.mhc.info;

public class UserBaseInfo {

    /**
     * Fields without initializers start as null or 0, so toString shows "null" for any text that
     * was never set.
     */
    public String userName;
    public int uid;
    public String realName;

    public int gradeInt;
    public String gradeStr;

    public int birthYear;
    public int birthMonth;
    public int birthDay;

    public int  gender;
    public String token;
    public String genderStr;

    public String mobile;
    public String class_token;

    public int provId;
    public String provStr;

    public int cityId;
    public String cityStr;

    public int districtId;
    public String districtStr;

    public String passWord;

    public int bean;
    public int money;

    public String photoUri = "";
    public int credits = 0;
    public int localId = 0;

    public int stage = 0;

    public int schoolId = 0;
    public String schoolName = "";

    @Override
    public String toString() {
        // Leaves out gender, token, class_token, districtId, districtStr, passWord, bean, money,
        // photoUri, credits, localId and stage.
        return "uid = " + uid + "\n "
        + "userName = " + userName + "\n "
        + "realName = " + realName + "\n "
        + "gradeStr = " + gradeStr + "\n "
        + "gradeInt = " + gradeInt + "\n "
        + "birthYear = " + birthYear + "\n "
        + "birthMonth = " + birthMonth + "\n "
        + "birthDay = " + birthDay + "\n "
        + "genderStr = " + genderStr + "\n "
        + "mobile = " + mobile + "\n "
        + "provStr = " + provStr + "\n "
        + "provId = " + provId + "\n "
        + "cityStr = " + cityStr + "\n "
        + "cityId = " + cityId + "\n "
        + "schoolName = " + schoolName + "\n "
        + "schoolId = " + schoolId + "\n ";
    }
}
