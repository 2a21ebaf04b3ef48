/*
 * Gson model of the subscriptions reply: a status, a message and a list of subscriptions, each an
 * id plus an array of filters. Conditions stay plain strings rather than Filter.Condition values,
 * and initialize does nothing.
 */
package pt.sapo.android.sapokit.gcm.network.parse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pt.sapo.mobile.android.sapokit.parse.gson.ResultItem;

public class ResponseGetSubscriptions implements ResultItem<ResponseGetSubscriptions> {

    @SerializedName("status")
    public int status;

    @SerializedName("message")
    public String message;

    @SerializedName("subscriptions")
    public List<Subscriptions> subscriptions;

    public static class Subscriptions {

        @SerializedName("subscriptionId")
        public String subscriptionId;

        @SerializedName("filters")
        public Filter[] filters;

        public static class Filter {

            @SerializedName("condition")
            public String condition;

            /**
             * The JSON key is "propertyName", not "property".
             */
            @SerializedName("propertyName")
            public String property;

            @SerializedName("value")
            public String value;

        }

    }

    @Override
    public void initialize() { }


}
