/*
 * Event payload with general string, int and object fields whose meaning depends on the event
 * sent; the source comes from EventObject.
 */
package com.callevik.quizonline.model;

import java.util.EventObject;

public class ClientEvent extends EventObject {

    private static final long serialVersionUID = -5147616867076481828L;
    public String stringparam1;
    public String stringparam2;
    public Object objparam;
    public int intparam1;
    public int intparam2;
    public int intparam3;

    public ClientEvent(Object source) {
        super(source);
    }

}
