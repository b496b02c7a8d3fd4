/*
 * Pairs a subscriber with its callback and thread choice. Equality looks only at the subscriber,
 * so a probe with no action or flag still matches that subscriber's stored entry.
 */
package com.taldato.eventbus;

public class EventSubscription {

    private Object mSubscriberObject;
    private EventAction mAction;
    private Boolean mMainThreadFlag;


    public EventSubscription( Object subscriberObject, EventAction action, Boolean mainThreadFlag ){
        mSubscriberObject = subscriberObject;
        mAction = action;
        mMainThreadFlag = mainThreadFlag;
    }


    public Object getSubscriber(){ return mSubscriberObject; }


    public EventAction getAction(){ return mAction; }


    public Boolean getMainThreadFlag(){ return mMainThreadFlag; }

    @Override
    public boolean equals( Object object ) {
        return this == object || object instanceof EventSubscription && mSubscriberObject.equals(((EventSubscription) object).getSubscriber());
    }

}
