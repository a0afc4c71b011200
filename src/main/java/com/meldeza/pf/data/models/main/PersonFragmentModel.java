package com.meldeza.pf.data.models.main;

import com.meldeza.pf.app.Person;

import java.util.List;

public class PersonFragmentModel {
    private List<Person> persons;

    public PersonFragmentModel(List<Person> persons) {
        this.persons = persons;
    }

    public List<Person> getPersons() {
        return persons;
    }
}
