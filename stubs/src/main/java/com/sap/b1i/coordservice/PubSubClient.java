/*
 * Replacement of the missing archive com.sap.b1i.coordservice, written from the project's calls:
 * publish/subscribe on a (namespace, event) channel, delivered in this process.
 */
package com.sap.b1i.coordservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client of the channel (namespace, event). A publish is delivered synchronously, on the
 * publishing thread, to every subscriber of the channel in this process, the publishing client
 * included; empty message arrays are delivered too.
 **/
public class PubSubClient {

    /**
     * namespace + '\n' + event → subscribed clients. Guarded by itself.
     **/
    private static final Map<String, List<PubSubClient>> CHANNELS = new HashMap<>();

    private final String nameSpace;
    private final String event;
    private volatile Consumer consumer = null;

    public PubSubClient(final String nameSpace, final String event) throws CoordServiceException {
        this.nameSpace = nameSpace;
        this.event = event;
    }

    /**
     * Subscribes the consumer to this client's channel.
     **/
    public void Subscribe(final Consumer c) throws CoordServiceException {
        synchronized (CHANNELS) {
            consumer = c;
            final List<PubSubClient> subs =
                CHANNELS.computeIfAbsent(nameSpace + '\n' + event, k -> new ArrayList<>());
            if (!subs.contains(this)) {
                subs.add(this);
            }
        }
    }

    /**
     * Ends the subscription of this client.
     **/
    public void Unsubscribe() throws CoordServiceException {
        synchronized (CHANNELS) {
            final List<PubSubClient> subs = CHANNELS.get(nameSpace + '\n' + event);
            if (subs != null) {
                subs.remove(this);
            }
            consumer = null;
        }
    }

    /**
     * Delivers the messages to every subscriber of the channel. No lock of this class is held
     * while the consumers run.
     **/
    public void Publish(final String[] messages) throws CoordServiceException {
        final List<PubSubClient> subs;
        synchronized (CHANNELS) {
            subs = new ArrayList<>(CHANNELS.getOrDefault(nameSpace + '\n' + event, List.of()));
        }
        for (PubSubClient sub : subs) {
            final Consumer c = sub.consumer;
            if (c != null) {
                c.ConsumeEvent(nameSpace, event, messages);
            }
        }
    }

    /**
     * The in-process channel is always reachable.
     **/
    public void Ping() throws CoordServiceException {
    }
}
