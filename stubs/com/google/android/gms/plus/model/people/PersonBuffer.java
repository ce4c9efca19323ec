/*
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.PersonBuffer: the
 * people of a load result, released by close().
 */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public final class PersonBuffer {

    private final List<Person> mPersons;

    public PersonBuffer(List<Person> persons) {
        mPersons = new ArrayList<Person>(persons);
    }

    public int getCount() {
        return mPersons.size();
    }

    public Person get(int position) {
        return mPersons.get(position);
    }

    public void close() {
        mPersons.clear();
    }
}
