/*
 * Host stand-in: the binder between processes. Both services run in processes of their own, where
 * the binder driver hands the receiver its own duplicate of each descriptor in a Message. In one
 * Robolectric process nothing does, so this delivers a copy of the Message whose
 * ParcelFileDescriptors are duplicates, and the sender may close its own at once.
 */
package com.gallavex.pdfreader.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

@Implements(Messenger.class)
public class ShadowBinderMessenger {
    @RealObject private Messenger realMessenger;

    @Implementation
    protected void send(Message message) throws RemoteException {
        Message copy = Message.obtain(message);
        Bundle data = message.peekData();
        if (data != null) {
            Bundle carried = new Bundle(data);
            // Only descriptors stored directly under a key are duplicated. One inside a nested
            // Bundle or list reaches the receiver as the same object, whereas the binder
            // duplicates every descriptor in the message.
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (!(value instanceof ParcelFileDescriptor)) continue;
                try {
                    carried.putParcelable(key, ParcelFileDescriptor.dup(((ParcelFileDescriptor) value).getFileDescriptor()));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot pass descriptor " + key, e);
                }
            }
            copy.setData(carried);
        }
        reflector(MessengerReflector.class, realMessenger).send(copy);
    }

    @ForType(Messenger.class)
    interface MessengerReflector {
        @Direct
        void send(Message message) throws RemoteException;
    }
}
