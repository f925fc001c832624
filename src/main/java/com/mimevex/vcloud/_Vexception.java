/*
 * Holds the message and detailed message of a reported failure.
 */
package com.mimevex.vcloud;

class _Vexception {

    protected String message;

    protected String detailedmsg;
    
    public _Vexception() {
        message = null;
        detailedmsg = null;
    }
}
