/*
 * Holds no state, and its constructor ignores the context it is given.
 */
package com.garriren.bsas;

import android.content.Context;

/**
 * Separator of the drawer's sections; removeNavItems makes a new one with each new list.
 */
public class Separador {

    public Separador(Context context) {
    }
}
