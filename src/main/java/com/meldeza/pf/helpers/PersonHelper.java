/*
 * Maps avatar ids to drawable resources for person pictures and picks which avatars suit a given
 * role id. A single lazily created instance holds an array of 21 drawable ids, filled once in the
 * constructor, and an avatar id is simply an index into that array. getAvatarsByRole chooses a
 * fixed set of indexes per role and wraps each one in a new PersonAvatar through getPersonAvatar.
 */
package com.meldeza.pf.helpers;

import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.person.PersonAvatar;

import java.util.ArrayList;
import java.util.List;

public final class PersonHelper {

    public static final String NO_USER_ID = "00000000-0000-0000-0000-000000000404";

    private int[] icons;
    /**
     * volatile so a thread passing the unsynchronized null check never gets a reference to an
     * instance whose icons array is not yet visible.
     */
    private static volatile PersonHelper instance;

    public static PersonHelper getInstance() {

        // The outer check avoids locking once the instance exists, and the inner check keeps two
        // racing threads from each constructing one.
        if (instance == null) {
            synchronized (PersonHelper.class) {
                if (instance == null) {
                    instance = new PersonHelper();
                }
            }
        }

        return instance;
    }

    private PersonHelper() {
        // The array is built here, before any caller can reach the instance, so later methods
        // index it without a null check.
        icons = InitIcons();
    }

    private int[] InitIcons() {

        // During construction icons is still null, so this guard never fires on that call and the
        // array is built exactly once.
        if (icons != null) {
            return icons;
        }

        // An entry's position is the avatar id that every other method uses, so inserting or
        // reordering entries changes which picture a stored id points to; valid ids run from 0 to
        // 20.
        icons = new int[]{
        R.drawable.ava1,  //MAN1
        R.drawable.ava14, //MAN2
        R.drawable.ava2,  //WOMAN1
        R.drawable.ava3,  //WOMAN2
        R.drawable.ava4,  //MONEY1
        R.drawable.ava5,  //MONEY2
        R.drawable.ava6,  //BICICLE1
        R.drawable.ava7,  //BICICLE2
        R.drawable.ava8,  //AVTO1
        R.drawable.ava9,  //AVTO2
        R.drawable.ava10, //HOUSE1
        R.drawable.ava13, //HOUSE2
        R.drawable.ava11, //BUILDING1
        R.drawable.ava12, //BUILDING2
        R.drawable.ava15,  //GIRL1
        R.drawable.ava16,  //GIRL2
        R.drawable.ava17, //BOY1
        R.drawable.ava18, //BOY2
        R.drawable.ava19, //MASK1
        R.drawable.ava20, //MASK2
        R.drawable.ava21}; //QUESTION

        return icons;
    }

    public String getAvatarUriById(int id) {
        return "drawable://" + icons[id];
    }

    /**
     * Creates a new PersonAvatar that pairs the index with its drawable, with the same 0 to 20
     * bound on id.
     */
    public PersonAvatar getPersonAvatar(int id) {
        return new PersonAvatar(id, icons[id]);
    }

    /**
     * Each case returns a fresh list of avatar indexes for that role; for example, roles 2, 11,
     * 20, 22 and 23 all get [2, 4, 19]. A role id with no case falls through to the final return
     * and gets an empty list, not null.
     */
    public List<PersonAvatar> getAvatarsByRole(int roleId) {

        List<PersonAvatar> result = new ArrayList<>();

        switch (roleId) {
            case 1:
                result.add(getPersonAvatar(0));
                result.add(getPersonAvatar(1));
                result.add(getPersonAvatar(14));
                result.add(getPersonAvatar(15));
                result.add(getPersonAvatar(16));
                result.add(getPersonAvatar(17));
                result.add(getPersonAvatar(18));
                return result;
            case 2:
            case 11:
            case 20:
            case 22:
            case 23:
                result.add(getPersonAvatar(2));
                result.add(getPersonAvatar(4));
                result.add(getPersonAvatar(19));
                return result;
            case 3:
            case 12:
            case 21:
            case 24:
                result.add(getPersonAvatar(3));
                result.add(getPersonAvatar(5));
                result.add(getPersonAvatar(20));
                return result;
            case 4:
                result.add(getPersonAvatar(14));
                result.add(getPersonAvatar(15));
                return result;
            case 13:
            case 18:
                result.add(getPersonAvatar(6));
                result.add(getPersonAvatar(8));
                result.add(getPersonAvatar(10));
                return result;
            case 14:
            case 19:
                result.add(getPersonAvatar(7));
                result.add(getPersonAvatar(9));
                return result;
            case 15:
                result.add(getPersonAvatar(11));
                return result;
            case 16:
                result.add(getPersonAvatar(2));
                result.add(getPersonAvatar(4));
                result.add(getPersonAvatar(12));
                return result;
            case 17:
                result.add(getPersonAvatar(3));
                result.add(getPersonAvatar(5));
                result.add(getPersonAvatar(13));
                return result;
        }

        return result;
    }

}
