/*
 * Declares getters for a name and a string id.
 */
package com.dralatro.recitesquare.Layout;

public interface MLabel {
    String getName();

    String getId();
}
