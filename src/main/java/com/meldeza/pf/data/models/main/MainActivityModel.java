/*
 * Holds the single head person given at construction.
 */
package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;

public class MainActivityModel {

    private Person headPerson;

    public MainActivityModel(Person headPerson) {
        this.headPerson = headPerson;
    }

    public Person getHeadPerson() {
        return headPerson;
    }
}
