/*
 * Stand-in for Google Play services' Google+ people client (Plus.PeopleApi): the signed-in
 * account's profile and look-ups by id ("me" is that account). Only that person is known here,
 * and nobody is in the account's circles, so other ids find nobody and the visible people are none.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceAccount;

public final class People {

    public static final class OrderBy {
        public static final int ALPHABETICAL = 0;
    }

    public static final class LoadPeopleResult implements Result {

        private final Status mStatus;
        private final PersonBuffer mPersons;

        LoadPeopleResult(Status status, PersonBuffer persons) {
            mStatus = status;
            mPersons = persons;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public PersonBuffer getPersonBuffer() {
            return mPersons;
        }

        /** All people fit on one page. */
        public String getNextPageToken() {
            return null;
        }

        @Override
        public String toString() {
            return "LoadPeopleResult{" + mStatus + ", count=" + mPersons.getCount() + "}";
        }
    }

    People() {
    }

    /** The signed-in account's person, or null while the client is not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        if (!client.isConnected()) {
            return null;
        }
        Context context = client.getContext();
        String id = DeviceAccount.numericId(context);
        return new Person(id, DeviceAccount.displayName(context),
                new Person.Name(DeviceAccount.givenName(context), DeviceAccount.familyName(context)),
                new Person.Image("https://profiles.invalid/" + id + "/photo.jpg"));
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        client.checkConnected();
        Person me = getCurrentPerson(client);
        List<Person> found = new ArrayList<Person>();
        for (String id : personIds) {
            if ("me".equals(id) || me.getId().equals(id)) {
                found.add(me);
            }
        }
        return new PendingResult<LoadPeopleResult>(
                new LoadPeopleResult(new Status(Status.SUCCESS), new PersonBuffer(found)));
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, int orderBy, String pageToken) {
        client.checkConnected();
        return new PendingResult<LoadPeopleResult>(
                new LoadPeopleResult(new Status(Status.SUCCESS), new PersonBuffer(new ArrayList<Person>())));
    }
}
