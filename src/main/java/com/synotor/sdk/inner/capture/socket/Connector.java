/*
 * Declares the contract between the socket model and its view. IView receives each raw message
 * with its integer type, and is also told of disconnections and errors. IModel is an empty marker
 * that the socket class implements.
 */
package com.synotor.sdk.inner.capture.socket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;

/**
 * Messaging contract between {@link SocketConnector} and its view
 */
public class Connector {

    @Retention(RetentionPolicy.SOURCE)
    public @interface NewMessage {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SendMessage {
    }


    public interface IView {
        void onNewMessage(String message, @Connector.NewMessage int actionId) throws JSONException;

        void onDisconnected();
        void onError(String cause);
    }


    public interface IModel {
    }

}
