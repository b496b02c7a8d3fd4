/*
 * Stores subscriptions by colon-separated event name in three maps by part count, each keyed by
 * the full name given at subscription. A lookup for a posted name gathers entries stored under its
 * first part, its first two parts, its full name and, for four or more parts, its first three
 * parts. A short subscription name therefore receives every longer event that starts with it. Add
 * and remove choose the map the same way, so a name must be removed in the exact form it was
 * added.
 */
package com.taldato.eventbus;

import java.util.ArrayList;
import java.util.HashMap;

public class EventSubscriptionList {

    private HashMap<String, ArrayList<EventSubscription>> mPrimaryEventSubscriptionMap = new HashMap<String, ArrayList<EventSubscription>>();
    private HashMap<String, ArrayList<EventSubscription>> mSecondaryEventSubscriptionMap = new HashMap<String, ArrayList<EventSubscription>>();
    private HashMap<String, ArrayList<EventSubscription>> mTertiaryEventSubscriptionMap = new HashMap<String, ArrayList<EventSubscription>>();


    /**
     * Names with three or more parts share the tertiary map, under their full name.
     */
    public void addEventSubscription( EventSubscription subscription, String eventName ){
        // A name with no colon, including the empty string, splits into one element and goes to
        // the primary map.
        String[] eventNameComponents = eventName.split(":");

        HashMap<String, ArrayList<EventSubscription>> subscriberListToModify = null;

        if ( eventNameComponents.length == 1 ) {
            subscriberListToModify = mPrimaryEventSubscriptionMap;
        }
        else if ( eventNameComponents.length == 2 ) {
            subscriberListToModify = mSecondaryEventSubscriptionMap;
        }
        else if ( eventNameComponents.length >= 3 ) {
            subscriberListToModify = mTertiaryEventSubscriptionMap;
        }

        // The first subscription for a name creates its list; later ones append, and duplicates
        // are kept, so a subscriber added twice is called twice.
        ArrayList<EventSubscription> currentSubscribers = subscriberListToModify.get( eventName );

        if ( currentSubscribers == null ) {
            currentSubscribers = new ArrayList<EventSubscription>();
        }

        currentSubscribers.add( subscription );
        // Needed only for a new list; an existing list is already in the map and is put back
        // unchanged.
        subscriberListToModify.put( eventName, currentSubscribers );
    }


    public void removeEventSubscription( EventSubscription subscription, String eventName ){
        String[] eventNameComponents = eventName.split(":");

        HashMap<String, ArrayList<EventSubscription>> subscriberListToModify = null;

        if ( eventNameComponents.length == 1 ) {
            subscriberListToModify = mPrimaryEventSubscriptionMap;
        }
        else if ( eventNameComponents.length == 2 ) {
            subscriberListToModify = mSecondaryEventSubscriptionMap;
        }
        else if ( eventNameComponents.length >= 3 ) {
            subscriberListToModify = mTertiaryEventSubscriptionMap;
        }

        // Nothing happens for a name never subscribed; a list emptied by removal stays in the map.
        ArrayList<EventSubscription> currentSubscribers = subscriberListToModify.get( eventName );

        if ( currentSubscribers != null ) {
            // `ArrayList.remove` uses subscription equality, so it drops the first entry whose
            // subscriber equals the probe's, whatever its action.
            currentSubscribers.remove(subscription);
            subscriberListToModify.put(eventName, currentSubscribers);
        }
    }


    /**
     * Returns a new list that the caller may iterate or change without touching the stored lists.
     */
    public ArrayList<EventSubscription> getSubscriptions( String eventName ){

        String[] eventNameComponents = eventName.split(":");
        ArrayList<EventSubscription> subscriptions = new ArrayList<EventSubscription>();

        // Example Event Scenario:
        //      passed eventName = "one:two:three", match all:
        //          1. "one"
        //          2. "one:two"
        //          3. "one:two:three"

        if ( mPrimaryEventSubscriptionMap.containsKey( eventNameComponents[0] ) ){
            // For "one:two:three", entries stored under "one" are added first, then "one:two",
            // then the full name.
            subscriptions.addAll( mPrimaryEventSubscriptionMap.get( eventNameComponents[0] ) );
        }

        // A one-part name stops after the primary map.
        if ( eventNameComponents.length > 1 ){
            String secondaryName = eventNameComponents[0] + ":" + eventNameComponents[1];
            if ( mSecondaryEventSubscriptionMap.containsKey( secondaryName ) ) {
                subscriptions.addAll(mSecondaryEventSubscriptionMap.get(secondaryName));
            }
        }

        if ( eventNameComponents.length > 2 ){
            // Tertiary matching uses the full name, and a longer name matches its three-part
            // prefix too.
            if ( mTertiaryEventSubscriptionMap.containsKey( eventName ) ){
                subscriptions.addAll( mTertiaryEventSubscriptionMap.get( eventName ) );
            }
            // For "a:b:c:d:e" the lookups are "a", "a:b", the full name and "a:b:c"; entries
            // stored under "a:b:c:d" are not reached.
            if ( eventNameComponents.length > 3 ){
                String tertiaryName = eventNameComponents[0] + ":" + eventNameComponents[1] + ":" + eventNameComponents[2];
                if ( mTertiaryEventSubscriptionMap.containsKey( tertiaryName ) ){
                    subscriptions.addAll( mTertiaryEventSubscriptionMap.get( tertiaryName ) );
                }
            }
        }

        return subscriptions;
    }


}
