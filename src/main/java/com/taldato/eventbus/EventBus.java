/*
 * Routes named events to subscribed callbacks, running each callback asynchronously. A single
 * lazily created bus keeps a subscription list keyed by event name. `on` adds entries, `remove`
 * drops them by subscriber, and `post` collects every matching subscription. Each match is handed
 * either to the UI thread of the stored activity or to a cached thread pool. The activity is
 * static and is set through `getDefault(Activity)`, so it must be set before posting an event that
 * has a main-thread subscriber.
 */
package com.taldato.eventbus;

import android.app.Activity;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EventBus{

    /**
     * Volatile so that a thread reading it outside the lock in `getDefault` sees a fully built
     * bus.
     */
    private static volatile EventBus mDefaultBus = null;
    private static Activity mActivity;
    private Executor mThreadExecutor = Executors.newCachedThreadPool();
    private EventSubscriptionList mEventSubscriptionList = new EventSubscriptionList();


    /**
     * Double-checked: the unlocked test skips locking once the bus exists, and the second test
     * stops two racing first callers from each building a bus.
     */
    public static EventBus getDefault(){
        if ( mDefaultBus == null ){
            synchronized ( EventBus.class ) {
                if ( mDefaultBus == null ) {
                    mDefaultBus = new EventBus();
                }
            }
        }

        return mDefaultBus;
    }


    /**
     * The one bus shares this activity, so each call replaces it for every main-thread subscriber,
     * not just the caller's.
     */
    public static EventBus getDefault( Activity activity ){
        mActivity = activity;
        return getDefault();
    }


    public void on( String eventName, EventAction eventAction, Object subscriber ){
        on( eventName, eventAction, subscriber, false );
    }


    public void on( String eventName, EventAction eventAction, Object subscriber, Boolean mainThreadFlag ){
        EventSubscription newSubscription = new EventSubscription( subscriber, eventAction, mainThreadFlag );
        mEventSubscriptionList.addEventSubscription( newSubscription, eventName );
    }


    public void remove( Object subscriber, String eventName ){
        // The probe carries only the subscriber because subscription equality compares subscribers
        // alone; one call drops one entry for this subscriber under exactly this name, so a
        // subscriber added twice needs two calls.
        EventSubscription subscriptionToRemove = new EventSubscription(subscriber, null, false);
        mEventSubscriptionList.removeEventSubscription( subscriptionToRemove, eventName );
    }


    public void post( String eventName, Object eventObject ){
        // The list is built fresh on each call, so `on` or `remove` calls made during delivery do
        // not change this loop.
        ArrayList<EventSubscription> eventSubscriptionList = mEventSubscriptionList.getSubscriptions(eventName);
        for ( EventSubscription subscription : eventSubscriptionList ){
            // The three-argument `on` stores false, so those subscriptions go to the pool; only
            // true needs the activity.
            if( subscription.getMainThreadFlag() ){
                mActivity.runOnUiThread( new AsyncPoster(eventObject, subscription) );
            }
            else{
                mThreadExecutor.execute(new AsyncPoster(eventObject, subscription));
            }
        }
    }


    /**
     * Carries one event and one subscription to whichever thread runs it, so the action runs there
     * rather than on the posting thread.
     */
    private class AsyncPoster implements Runnable {

        private Object mEventObject;
        private EventSubscription mSubscription;

        public AsyncPoster( Object eventObject, EventSubscription subscription ){
            mEventObject = eventObject;
            mSubscription = subscription;
        }

        @Override
        public void run() {
            mSubscription.getAction().execute( mEventObject );
        }
    }
}
