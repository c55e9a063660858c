/*
 * Holds a user profile read from and written back to a nested JSON shape, data.user.generic plus
 * an optional data.user.phones array. fromJSON copies the generic fields into a map keyed by
 * ProfileProperty.Property and the phones into Phone objects, and toJSON walks the same keys back,
 * so a round trip keeps every field that was present. Name, id and e-mail accessors go through the
 * map, while the phone number is routed to whichever phone getActivePhone selects. Reading or
 * writing the phone number narrows the stored phone array to that single phone.
 */
package com.gallavio.client.controller;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import io.reactivex.Observable;

import java.util.HashMap;

public class ProfileModel {

    private static final String TAG_LOG = "ProfileModel";
    /**
     * Backs every property except PHONENUMBER; a key absent from the map reads as null, and toJSON
     * treats null as leaving the field out.
     */
    HashMap<ProfileProperty.Property, String> propertyValueMap = new HashMap<>();
    /**
     * Null until fromJSON finds a phones array or getActivePhone stores its pick; toJSON writes
     * phones only when this is non-null.
     */
    private Phone[] phones;
    private String creationDate;

    public ProfileModel() {}

    /**
     * Each getJSONObject call throws JSONException when its level is missing, so the input must
     * contain data.user.generic even if it is empty; the individual fields and the phones array
     * are optional and stay null when absent.
     */
    public static ProfileModel fromJSON(JSONObject profile) throws JSONException {
        JSONObject data = profile.getJSONObject("data");
        JSONObject user = data.getJSONObject("user");
        JSONObject generic = user.getJSONObject("generic");

        ProfileModel info = new ProfileModel();

        if (generic.has("userid")) {
            info.setProperty(ProfileProperty.Property.USERID, generic.getString("userid"));
        }

        if (generic.has("firstname")) {
            info.setProperty(ProfileProperty.Property.FIRSTNAME, generic.getString("firstname"));
        }

        if (generic.has("lastname")) {
            info.setProperty(ProfileProperty.Property.LASTNAME, generic.getString("lastname"));
        }

        if (generic.has("useremail")) {
            info.setProperty(ProfileProperty.Property.EMAIL, generic.getString("useremail"));
        }

        if (generic.has("creationdate")) {
            // The creation date is kept in its own field rather than the property map, so
            // getPropertyValue never returns it.
            info.creationDate = generic.getString("creationdate");
        }

        if (user.has("phones")) {
            info.setPhones(getUserPhones(user.getJSONArray("phones")));
        }

        return info;
    }

    /**
     * Keeps array order; an element that is not a JSON object fails the cast with
     * ClassCastException rather than JSONException.
     */
    private static Phone[] getUserPhones(JSONArray userPhones) throws JSONException {
        Phone[] phones = new Phone[userPhones.length()];
        for (int i = 0; i < userPhones.length(); i++) {
            phones[i] = Phone.fromJSON((JSONObject) userPhones.get(i));
        }
        return phones;
    }

    /**
     * Builds the nested objects bottom-up and attaches them at the end, so empty generic and user
     * objects are still emitted for a model with nothing set. Reads the phones field directly
     * instead of through getActivePhone, so serializing does not change the stored phones.
     */
    public static JSONObject toJSON(ProfileModel model) throws JSONException {
        JSONObject jsonInfo = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject generic = new JSONObject();

        String userid = model.getPropertyValue(ProfileProperty.Property.USERID);
        if (userid != null) {
            generic.put("userid", userid);
        }

        String firstName = model.getPropertyValue(ProfileProperty.Property.FIRSTNAME);
        if (firstName != null) {
            generic.put("firstname", firstName);
        }

        String lastName = model.getPropertyValue(ProfileProperty.Property.LASTNAME);
        if (lastName != null) {
            generic.put("lastname", lastName);
        }

        String email = model.getPropertyValue(ProfileProperty.Property.EMAIL);
        if (email != null) {
            generic.put("useremail", email);
        }

        String creationDate = model.creationDate;
        if (creationDate != null) {
            generic.put("creationdate", creationDate);
        }

        // An empty array still produces an empty "phones" list; only a null array leaves the key
        // out.
        if (model.getPhones() != null) {
            JSONArray jsonPhones = new JSONArray();
            for (Phone phone : model.getPhones()) {
                jsonPhones.put(Phone.toJSON(phone));
            }
            user.put("phones", jsonPhones);
        }

        user.put("generic", generic);
        data.put("user", user);
        jsonInfo.put("data", data);

        return jsonInfo;
    }

    /**
     * getActivePhone never returns null, so the null test never succeeds and the second call
     * supplies the number. Each call also replaces the phones array, so a model with no active
     * phone ends up holding a default phone and this returns that phone's null number.
     */
    public String getPropertyValue(ProfileProperty.Property property) {
        if (property == ProfileProperty.Property.PHONENUMBER) {
            if (getActivePhone() == null) {
                return null;
            }
            return getActivePhone().phoneNumber;
        }
        return propertyValueMap.get(property);
    }

    /**
     * Writing PHONENUMBER sets the number on the phone getActivePhone selects, and since that call
     * makes the phone the only element of phones, the change shows up in toJSON. Any other
     * property goes into the map.
     */
    public void setProperty(ProfileProperty.Property property, String value) {
        if (property == ProfileProperty.Property.PHONENUMBER) {
            getActivePhone().phoneNumber = value;
        } else {
            propertyValueMap.put(property, value);
        }
    }

    /**
     * Joins the names with a space and trims, so a missing part leaves no stray space: first "Ann"
     * and last null gives "Ann " and then "Ann"; both missing gives "".
     */
    public String getAccountOwner() {
        String firstname = getFirstname() == null ? "" : getFirstname();
        String lastname = getLastname() == null ? "" : getLastname();
        String accountOwner = firstname + " " + lastname;
        return accountOwner.trim();
    }

    public String getUserid() {
        return getPropertyValue(ProfileProperty.Property.USERID);
    }

    public void setUserid(String userid) {
        setProperty(ProfileProperty.Property.USERID, userid);
    }

    public String getFirstname() {
        return getPropertyValue(ProfileProperty.Property.FIRSTNAME);
    }

    public void setFirstname(String firstname) {
        setProperty(ProfileProperty.Property.FIRSTNAME, firstname);
    }

    public String getLastname() {
        return getPropertyValue(ProfileProperty.Property.LASTNAME);
    }

    public void setLastname(String lastname) {
        setProperty(ProfileProperty.Property.LASTNAME, lastname);
    }

    public String getUseremail() {
        return getPropertyValue(ProfileProperty.Property.EMAIL);
    }

    public void setUseremail(String useremail) {
        setProperty(ProfileProperty.Property.EMAIL, useremail);
    }

    public void setPhoneNumber(String phoneNumber) {
        setProperty(ProfileProperty.Property.PHONENUMBER, phoneNumber);
    }

    protected Phone[] getPhones() {
        return phones;
    }

    private void setPhones(Phone[] phones) {
        this.phones = phones;
    }

    /**
     * Picks the first phone whose active field equals "true" ignoring case, or a fresh default
     * phone when none matches or phones is null. The pick then replaces the whole array as a
     * one-element array. Example: [A "false", B "TRUE", C "true"] returns B and leaves phones as
     * [B]. The default phone is built on every call, even when an active phone exists, because it
     * is passed as an argument.
     */
    public Phone getActivePhone() {
        Observable<Phone> phoneObservable = Observable.empty();

        // keeps only the active phone, or a default one when none is active
        return (phones != null ? Observable.fromArray(phones) : phoneObservable)
                .filter(phone -> "true".equalsIgnoreCase(phone.active))
                .first(createDefaultActivePhone())
                .doOnSuccess(phone -> setPhones(new Phone[]{phone}))
                .blockingGet();
    }

    /**
     * Marking it active as "true" means the next getActivePhone call finds this phone in the
     * stored array instead of creating another.
     */
    private Phone createDefaultActivePhone() {
        Phone phone = new Phone();
        phone.modelId = "3482";
        phone.active = "true";
        return phone;
    }

    public String getPhoneNumber() {
        return getPropertyValue(ProfileProperty.Property.PHONENUMBER);
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public static class Phone {
        public String deviceId;
        public String modelId;
        public String carrierId;
        public String countryA2;
        public String active;
        public String converttmz;
        public String phoneNumber;

        public Phone() {
        }

        public Phone(String phoneNumber, String deviceId) {
            this.phoneNumber = phoneNumber;
            this.deviceId = deviceId;
        }

        /**
         * Writes only non-null fields, under the same lowercase keys fromJSON reads, so a phone
         * survives a round trip unchanged.
         */
        public static JSONObject toJSON(Phone phone) throws JSONException {
            JSONObject jsonPhone = new JSONObject();

            if (phone.deviceId != null)
                jsonPhone.put("deviceid", phone.deviceId);

            if (phone.modelId != null)
                jsonPhone.put("modelid", phone.modelId);

            if (phone.carrierId != null)
                jsonPhone.put("carrierid", phone.carrierId);

            if (phone.countryA2 != null)
                jsonPhone.put("countrya2", phone.countryA2);

            if (phone.active != null)
                jsonPhone.put("active", phone.active);

            if (phone.converttmz != null)
                jsonPhone.put("converttmz", phone.converttmz);

            if (phone.phoneNumber != null)
                jsonPhone.put("phonenumber", phone.phoneNumber);

            return jsonPhone;
        }

        /**
         * Fields whose key is absent stay null, so after parsing an absent key and a field never
         * set look the same.
         */
        public static Phone fromJSON(JSONObject jsonPhone) throws JSONException {
            Phone phone = new Phone();

            if (jsonPhone.has("deviceid"))
                phone.deviceId = jsonPhone.getString("deviceid");

            if (jsonPhone.has("modelid"))
                phone.modelId = jsonPhone.getString("modelid");

            if (jsonPhone.has("carrierid"))
                phone.carrierId = jsonPhone.getString("carrierid");

            if (jsonPhone.has("countrya2"))
                phone.countryA2 = jsonPhone.getString("countrya2");

            if (jsonPhone.has("active"))
                phone.active = jsonPhone.getString("active");

            if (jsonPhone.has("converttmz"))
                phone.converttmz = jsonPhone.getString("converttmz");

            if (jsonPhone.has("phonenumber"))
                phone.phoneNumber = jsonPhone.getString("phonenumber");

            return phone;
        }

    }

}
