/*
 * Defines integer role ids and a lazily filled cache of PersonRole values, each holding an id, a
 * display color and an avatar id. getRoleById is the only place that constructs instances. It
 * looks up the static map under a lock, builds the role from a fixed table on a miss, and caches
 * it. getRolesForFamily turns a household type into an ordered list of member roles drawn from
 * that cache. getRoleNameStringId maps ids to string resources, and getRoleName resolves them
 * through a Context. Ids 1–4 are household types and 11 and up are member roles, the split that
 * Person.isHead depends on.
 */
package com.meldeza.pf.app;

import android.content.Context;
import android.graphics.Color;

import com.meldeza.pf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonRole {
    /**
     * The id carried by the fallback role that getRoleById returns for any id it does not know.
     */
    public static final int INDEFINITE = -1;
    public static final int FAMILY = 1;
    public static final int SINGLE_MAN = 2;
    public static final int SINGLE_GIRL = 3;
    public static final int COUPLE = 4;
    public static final int FATHER = 11;
    public static final int MOTHER = 12;
    public static final int CHILD_BOY = 13;
    public static final int CHILD_GIRL = 14;
    public static final int PARENTS = 15;
    public static final int GRANDFATHER = 16;
    public static final int GRANDMOTHER = 17;
    public static final int GRANDCHILD_BOY = 18;
    public static final int GRANDCHILD_GIRL = 19;
    public static final int RODSTVENNIK = 20;
    public static final int GIRLFRIEND = 21;
    public static final int BOYFRIEND = 22;
    public static final int HUSBAND = 23;
    public static final int WIFE = 24;

    /**
     * The key is the id that was requested, not the role's own id: an unknown id such as 99 is
     * stored under 99 with a role whose id is -1. Entries are never removed, so each distinct
     * unknown id adds one entry. Access is synchronized on this map object.
     */
    private static final Map<Integer, PersonRole> roleMap = new HashMap<>();

    private int id;
    private int color;
    private int avatarId;

    /**
     * Private, so every instance comes from getRoleById and is shared through the cache. There are
     * no setters, so the shared instances are never changed.
     */
    private PersonRole(int id, int color, int avatarId) {
        this.id = id;
        this.color = color;
        this.avatarId = avatarId;
    }
    
    public int getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    public int getAvatarId() {
        return avatarId;
    }

    /**
     * Unknown ids resolve to the role_indefinite text, not an error. context must be non-null.
     */
    public static String getRoleName(Context context, int roleId) {
        return context.getString(getRoleNameStringId(roleId));
    }

    /**
     * Any id without a case, INDEFINITE included, falls through to role_indefinite.
     */
    public static int getRoleNameStringId(int roleId) {
        switch (roleId) {
            case FAMILY:
                return R.string.role_family;
            case SINGLE_MAN:
                return R.string.role_single_man;
            case SINGLE_GIRL:
                return R.string.role_single_woman;
            case COUPLE:
                return R.string.role_couple;
            case FATHER:
                return R.string.role_father;
            case MOTHER:
                return R.string.role_mother;
            case CHILD_BOY:
                return R.string.role_child_boy;
            case CHILD_GIRL:
                return R.string.role_child_girl;
            case PARENTS:
                return R.string.role_parents;
            case GRANDFATHER:
                return R.string.role_grandfather;
            case GRANDMOTHER:
                return R.string.role_grandmother;
            case GRANDCHILD_BOY:
                return R.string.role_grandchild_boy;
            case GRANDCHILD_GIRL:
                return R.string.role_grandchild_girl;
            case RODSTVENNIK:
                return R.string.role_rodstvinnik;
            case GIRLFRIEND:
                return R.string.role_girlfriend;
            case BOYFRIEND:
                return R.string.role_boyfriend;
            case HUSBAND:
                return R.string.role_husband;
            case WIFE:
                return R.string.role_wife;
            
        }
        return R.string.role_indefinite;
    }

    /**
     * Builds a new list on each call, and the order of adds is the order returned. Any type
     * without a case, such as a member role id, gives an empty list, not null. The elements are
     * the shared cached roles.
     */
    public static List<PersonRole> getRolesForFamily(int familyType) {
        List<PersonRole> roles = new ArrayList<>();
        switch (familyType) {
            // FAMILY offers 12 roles, among them both spouse and parent roles.
            case PersonRole.FAMILY: {
                roles.add(PersonRole.getRoleById(PersonRole.HUSBAND));
                roles.add(PersonRole.getRoleById(PersonRole.WIFE));
                roles.add(PersonRole.getRoleById(PersonRole.FATHER));
                roles.add(PersonRole.getRoleById(PersonRole.MOTHER));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_BOY));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_GIRL));
                roles.add(PersonRole.getRoleById(PersonRole.PARENTS));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDFATHER));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDMOTHER));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDCHILD_BOY));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDCHILD_GIRL));
                roles.add(PersonRole.getRoleById(PersonRole.RODSTVENNIK));
                break;
            }
            // SINGLE_GIRL offers 8 roles and begins with BOYFRIEND and GIRLFRIEND.
            case PersonRole.SINGLE_GIRL: {
                roles.add(PersonRole.getRoleById(PersonRole.BOYFRIEND));
                roles.add(PersonRole.getRoleById(PersonRole.GIRLFRIEND));
                roles.add(PersonRole.getRoleById(PersonRole.PARENTS));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDFATHER));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDMOTHER));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_BOY));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_GIRL));
                roles.add(PersonRole.getRoleById(PersonRole.RODSTVENNIK));
                break;
            }
            // SINGLE_MAN offers 7 roles; BOYFRIEND is not among them, unlike SINGLE_GIRL.
            case PersonRole.SINGLE_MAN: {
                roles.add(PersonRole.getRoleById(PersonRole.GIRLFRIEND));
                roles.add(PersonRole.getRoleById(PersonRole.PARENTS));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDFATHER));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDMOTHER));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_BOY));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_GIRL));
                roles.add(PersonRole.getRoleById(PersonRole.RODSTVENNIK));
                break;
            }
            // COUPLE offers 10 roles; it has no grandchild roles, unlike FAMILY.
            case PersonRole.COUPLE: {
                roles.add(PersonRole.getRoleById(PersonRole.BOYFRIEND));
                roles.add(PersonRole.getRoleById(PersonRole.GIRLFRIEND));
                roles.add(PersonRole.getRoleById(PersonRole.HUSBAND));
                roles.add(PersonRole.getRoleById(PersonRole.WIFE));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_BOY));
                roles.add(PersonRole.getRoleById(PersonRole.CHILD_GIRL));
                roles.add(PersonRole.getRoleById(PersonRole.PARENTS));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDFATHER));
                roles.add(PersonRole.getRoleById(PersonRole.GRANDMOTHER));
                roles.add(PersonRole.getRoleById(PersonRole.RODSTVENNIK));
                break;
            }
        }
        return roles;
    }
    
    /**
     * The lookup and the creation both happen inside one synchronized block, so concurrent callers
     * asking for the same id get the same instance. For example, the first call with 13 builds
     * CHILD_BOY with avatar id 8 and stores it under 13, and later calls return that object.
     */
    public static PersonRole getRoleById(int roleId) {
        synchronized (PersonRole.roleMap) {
            PersonRole role = PersonRole.roleMap.get(roleId);
            if (role == null) {
                switch (roleId) {
                    case PersonRole.FAMILY: {
                        // Colors and avatar ids are not unique across roles. FAMILY uses avatar 0,
                        // as the fallback does. SINGLE_MAN, RODSTVENNIK, BOYFRIEND and HUSBAND all
                        // use avatar 4, and MOTHER has the same color and avatar as SINGLE_GIRL.
                        role = new PersonRole(roleId, Color.parseColor("#EAD5F4"), 0);
                        break;
                    }
                    case PersonRole.SINGLE_MAN: {
                        role = new PersonRole(roleId, Color.parseColor("#41A4DD"), 4);
                        break;
                    }
                    case PersonRole.SINGLE_GIRL: {
                        role = new PersonRole(roleId, Color.parseColor("#FCAFB5"), 3);
                        break;
                    }
                    case PersonRole.COUPLE: {
                        role = new PersonRole(roleId, Color.parseColor("#EAD5F4"), 15);
                        break;
                    }
                    case PersonRole.FATHER: {
                        role = new PersonRole(roleId, Color.parseColor("#41A4DD"), 2);
                        break;
                    }
                    case PersonRole.MOTHER: {
                        role = new PersonRole(roleId, Color.parseColor("#FCAFB5"), 3);
                        break;
                    }
                    case PersonRole.CHILD_BOY: {
                        role = new PersonRole(roleId, Color.parseColor("#B0ED9F"), 8);
                        break;
                    }
                    case PersonRole.CHILD_GIRL: {
                        role = new PersonRole(roleId, Color.parseColor("#FEF760"), 9);
                        break;
                    }
                    case PersonRole.PARENTS: {
                        role = new PersonRole(roleId, Color.parseColor("#C380C5"), 11);
                        break;
                    }
                    case PersonRole.GRANDFATHER: {
                        role = new PersonRole(roleId, Color.parseColor("#2468B3"), 12);
                        break;
                    }
                    case PersonRole.GRANDMOTHER: {
                        role = new PersonRole(roleId, Color.parseColor("#F16F87"), 13);
                        break;
                    }
                    case PersonRole.GRANDCHILD_BOY: {
                        role = new PersonRole(roleId, Color.parseColor("#FFB155"), 10);
                        break;
                    }
                    case PersonRole.GRANDCHILD_GIRL: {
                        role = new PersonRole(roleId, Color.parseColor("#FCAFB5"), 7);
                        break;
                    }
                    case PersonRole.RODSTVENNIK: {
                        role = new PersonRole(roleId, Color.parseColor("#8A42A6"), 4);
                        break;
                    }
                    case PersonRole.GIRLFRIEND: {
                        role = new PersonRole(roleId, Color.parseColor("#FCAFB5"), 5);
                        break;
                    }
                    case PersonRole.BOYFRIEND: {
                        role = new PersonRole(roleId, Color.parseColor("#41A4DD"), 4);
                        break;
                    }
                    case PersonRole.HUSBAND: {
                        role = new PersonRole(roleId, Color.parseColor("#41A4DD"), 4);
                        break;
                    }
                    case PersonRole.WIFE: {
                        role = new PersonRole(roleId, Color.parseColor("#FCAFB5"), 5);
                        break;
                    }
                    // The fallback always carries id -1, whatever id was requested, so getId() on
                    // the result can differ from the argument.
                    default: {
                        role = new PersonRole(-1, Color.parseColor("#cccccc"), 0);
                        break;
                    }
                }
                // Cached under the requested id, so a repeated unknown id returns the same
                // fallback object.
                PersonRole.roleMap.put(roleId, role);
            }
            return role;
        }
    }
}
