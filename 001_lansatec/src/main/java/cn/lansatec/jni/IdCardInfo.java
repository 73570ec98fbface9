/*
 * Holds what recognition reads from one side of an ID card and hands to IDCardInfoCallback. A
 * front fills the personal fields, and a back fills the authority and the two dates while name
 * stays null, so a reader has to know which side it got. Every field is a plain string, stored as
 * given with no parsing or checks.
 */
package cn.lansatec.jni;

/**
 * An ID card: the front's fields, or the back's authority and validity dates.
 */
public class IdCardInfo {

    private String id;
    private String name;
    private String gender;
    private String race;
    private String address;
    private String birth;
    /**
     * The tests expect province and city to be the leading parts of the address, such as 广东省 and
     * 深圳市 from 广东省深圳市南山区.
     */
    private String province;
    private String city;
    private String authority;
    /**
     * Start and end of validity: from 2015.01.01-2035.01.01 the tests expect validdate1 to be
     * 2015.01.01 and validdate2 to be 2035.01.01.
     */
    private String validdate1;
    private String validdate2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getValiddate1() {
        return validdate1;
    }

    public void setValiddate1(String validdate1) {
        this.validdate1 = validdate1;
    }

    public String getValiddate2() {
        return validdate2;
    }

    public void setValiddate2(String validdate2) {
        this.validdate2 = validdate2;
    }
}
