/*
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person: a Google+
 * profile. The device's account has no gender set.
 */
package com.google.android.gms.plus.model.people;

public final class Person {

    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    public static final class Name {

        private final String mGivenName;
        private final String mFamilyName;

        public Name(String givenName, String familyName) {
            mGivenName = givenName;
            mFamilyName = familyName;
        }

        @Override
        public String toString() {
            return mGivenName + " " + mFamilyName;
        }
    }

    public static final class Image {

        private final String mUrl;

        public Image(String url) {
            mUrl = url;
        }

        public boolean hasUrl() {
            return mUrl != null;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private final String mId;
    private final String mDisplayName;
    private final Name mName;
    private final Image mImage;

    public Person(String id, String displayName, Name name, Image image) {
        mId = id;
        mDisplayName = displayName;
        mName = name;
        mImage = image;
    }

    public boolean hasId() {
        return mId != null;
    }

    public String getId() {
        return mId;
    }

    public boolean hasDisplayName() {
        return mDisplayName != null;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasName() {
        return mName != null;
    }

    public Name getName() {
        return mName;
    }

    /**
     * hasGender and getGender have fixed answers here, false and OTHER, whatever Person is built;
     * Play services answers both from the profile's gender field.
     */
    public boolean hasGender() {
        return false;
    }

    public int getGender() {
        return Gender.OTHER;
    }

    public boolean hasImage() {
        return mImage != null;
    }

    public Image getImage() {
        return mImage;
    }

    @Override
    public String toString() {
        return "Person{id=" + mId + ", displayName=" + mDisplayName + "}";
    }
}
