/*
 * Models push-notification events as a name plus a list of property/condition/value filters, and
 * serializes lists of them to JSON. getEventsString delegates to getEventsJson, which calls toJSON
 * once per event. getEventsJson returns null for a null or empty list or on a JSONException. The
 * nested Builder collects events and guards filter input: addEvent must run before addFilter,
 * since filters attach to the most recent event. A filter with a blank part, or with a property,
 * condition and value triple already present on any collected event, is rejected with
 * UnsupportedOperationException.
 */
package pt.sapo.android.sapokit.gcm.events;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.sapokit.gcm.R;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Event {

    private static final String TAG = "Event";

    public String name;
    public ArrayList<Filter> filters;

    public Event(String name) {
        this.name = name;
        filters = new ArrayList<>();
    }

    public void addFilter(String property, Filter.Condition condition, String value) {
        filters.add(new Filter(property, condition, value));
    }

    public static String getEventsString(List<Event> allEvents) {
        JSONArray eventsJson = getEventsJson(allEvents);
        // AddSubscriptionsGCMRequestObject sends this text as its request body; a null from
        // getEventsJson passes through unchanged.
        return eventsJson == null ? null : eventsJson.toString();
    }

    public static JSONArray getEventsJson(List<Event> allEvents) {
        // A null or empty list ends at the final return null, never at an empty array.
        if(allEvents != null && !allEvents.isEmpty()) {
            try{
                JSONArray jsonEventsArray = new JSONArray();
                for(Event event : allEvents) {
                    JSONObject eventJson = toJSON(event);
                    jsonEventsArray.put(eventJson);
                }
                return jsonEventsArray;
            } catch (JSONException e) {
                // The partly filled array is dropped and control falls through to return null.
                Log.e(TAG, "getJsonString() - JSONException. Unable to serialize Events.", e);
            }
        }
        return null;
    }

    private static JSONObject toJSON(Event event) throws JSONException {

        JSONObject eventJSON = new JSONObject();
        JSONArray filtersJson = new JSONArray();

        eventJSON.put("name", event.name);

        for(Filter filter : event.filters) {
            JSONObject jsonFilter = new JSONObject();
            // The enum is stored as an object and written out as its name, e.g. "EQUAL".
            jsonFilter.put("condition", filter.condition);
            jsonFilter.put("property", filter.property);
            jsonFilter.put("value", filter.value);
            filtersJson.put(jsonFilter);
        }

        eventJSON.put("filters", filtersJson);

        return eventJSON;
    }

    @Override
    public String toString() {

        // With filters, each filter adds two lines and repeats the event name, so two filters give
        // four lines; an event with no filters falls back to Object.toString.
        if(filters != null && filters.size() > 0) {

            StringBuilder sb = new StringBuilder();

            for(Filter filter : filters) {
                sb.append("\n  Event Name: ").append(this.name);
                sb.append("\n    Filter ").append(": ").append(filter.property).append(" ").append(filter.condition).append(" ").append(filter.value);
            }

            return sb.toString();
        }

        return super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Event) {
            Event eventToCompare = (Event) o;
            // Only the filter lists are compared and names are ignored. Filter does not override
            // equals, so the lists match only when they hold the same Filter instances in the same
            // order.
            return filters.equals(eventToCompare.filters);
        } else if (o instanceof String) {
            return false;
        }
        return false;
    }

    public static class Builder {

        /**
         * Last event created by addEvent; addFilter appends to it and throws while it is null.
         */
        private Event currentEvent;
        private ArrayList<Event> events;

        public Builder() {
            events = new ArrayList<>();
        }

        /**
         * Each call starts a new Event named from the sapokit_gcm_event_name string resource, so
         * every event in one builder gets the same name. An empty value or the literal "default"
         * throws.
         */
        public Builder addEvent(Context context) {
            String eventName = context.getString(R.string.sapokit_gcm_event_name);
            if(TextUtils.isEmpty(eventName) || eventName.equals("default")) {
                throw new UnsupportedOperationException("The event name cannot be empty or null");
            }
            currentEvent = new Event(eventName);
            events.add(currentEvent);
            return this;
        }

        public Builder addFilter(String filterProperty, Filter.Condition filterCondition, String filterValue) {

            if(TextUtils.isEmpty(filterProperty) || filterCondition == null || TextUtils.isEmpty(filterValue)) {
                throw new UnsupportedOperationException("A filter must have a property, a condition and a value. They cannot be empty or null.");
            }

            if(currentEvent == null) {
                throw new UnsupportedOperationException("Cannot add a filter without an event. Create an event first.");
            }

            // The scan covers every collected event, not just the current one. The break exits
            // only the inner loop, but the flag stays false, so one match is enough to throw.
            boolean canAddFilter = true;
            for(Event event : events) {
                for(Filter filter : event.filters) {
                    if(    ( filter.value.equals(filterValue)
                            &&  filter.condition == filterCondition
                            &&  filter.property.equals(filterProperty))
                            ) {

                        canAddFilter = false;
                        break;
                    }
                }
            }

            if(!canAddFilter) {
                throw new UnsupportedOperationException("Cannot add a filter that already exists");
            }

            currentEvent.addFilter(filterProperty, filterCondition, filterValue);

            return this;
        }

        /**
         * Returns the builder's own list, so later builder calls change what the caller holds.
         */
        public List<Event> getEvents() {
            return events;
        }
    }

}
