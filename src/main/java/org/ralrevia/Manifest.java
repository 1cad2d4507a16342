/*
 * Holds one permission name as a string constant that code can reference.
 */
package org.ralrevia;

public final class Manifest {
    public static final class permission {
        public static final String gjy="getui.permission.GetuiService.org.gjy";
    }
}
