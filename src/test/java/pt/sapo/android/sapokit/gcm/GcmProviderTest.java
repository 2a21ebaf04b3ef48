/*
 * Drives GcmProvider through a ContentResolver and through SubscriptionsHelper on the
 * subscriptions table. It checks the dir and item MIME types, insert, update and delete by row
 * URI, and the helper's upsert by subscriptionId. It also covers deletion by lists of ids holding
 * quotes, the quoting of tokenizeList, and the grouping of stored rows into Event objects by the
 * delegator. Each step is checked through table() from the base class, whose rows are sorted by
 * the query's sort order.
 */
package pt.sapo.android.sapokit.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.android.sapokit.gcm.data.helper.SubscriptionsHelper;
import pt.sapo.android.sapokit.gcm.data.tables.SubscriptionsTable;
import pt.sapo.android.sapokit.gcm.events.Event;
import pt.sapo.mobile.android.sapokit.db.ReflectionDatabaseHelper;

public class GcmProviderTest extends GcmTestBase {

    private static SubscriptionsTable row(String subscriptionId, String value) {
        // Only the id and value vary; the name is not among the columns table() reads.
        return new SubscriptionsTable(subscriptionId, "tmp name", "team", "EQUAL", value);
    }

    @Test
    public void providerStoresQueriesUpsertsAndDeletes() {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = GcmProvider.getContentUriSubscriptions();
        assertEquals("vnd.android.cursor.dir/SubscriptionsTable", resolver.getType(uri));

        Uri inserted = resolver.insert(uri, ReflectionDatabaseHelper.toContentValues(row("s1", "a"), 1L));
        assertEquals("vnd.android.cursor.item/SubscriptionsTable", resolver.getType(inserted));
        ContentValues values = new ContentValues();
        values.put("value", "b");
        // The update on the item URI changes the one row, so 1 row is affected.
        assertEquals(1, resolver.update(inserted, values, null, null));
        assertEquals(Collections.singletonList("s1 team EQUAL b"), table());

        // Upsert by id: the stored row (same id) is updated, the other inserted.
        int insertedRows = SubscriptionsHelper.insertSubscriptionsInDb(context, Arrays.asList(row("s1", "a"), row("s2", "c")));
        // s1 already exists and is updated back from "b" to "a", so only s2 counts as inserted.
        assertEquals(1, insertedRows);
        assertEquals(Arrays.asList("s1 team EQUAL a", "s2 team EQUAL c"), table());

        // The s1 row now holds "a", so a selection on "b" deletes nothing and the one on "a"
        // deletes it.
        assertEquals(0, resolver.delete(inserted, "value = ?", new String[] {"b"}));
        assertEquals(1, resolver.delete(inserted, "value = ?", new String[] {"a"}));
        SubscriptionsHelper.insertSubscriptionsInDb(context, Arrays.asList(row("s3", "d"), row("it's", "e")));
        // The rows are now s2, s3 and it's. s9 does not exist, so deleting [it's, s9] removes only
        // the one row, matched despite its apostrophe.
        assertEquals(1, SubscriptionsHelper.deleteSubscriptions(context, Collections.singletonList("s2")));
        assertEquals(1, SubscriptionsHelper.deleteSubscriptions(context, Arrays.asList("it's", "s9")));
        assertEquals(Collections.singletonList("s3 team EQUAL d"), table());
        // Each item is wrapped in single quotes, an embedded quote is doubled, and items are
        // joined by commas.
        assertEquals("'a','it''s'", SubscriptionsHelper.tokenizeList(Arrays.asList("a", "it's"), true));
        assertNull(SubscriptionsHelper.tokenizeList(Collections.<String>emptyList(), true));
        // With no id list, every row goes; only s3 was left, so 1.
        assertEquals(1, SubscriptionsHelper.deleteSubscriptions(context));
        assertTrue(table().isEmpty());

        // Ids with a double quote are matched too; a row URI with no selection deletes that row only.
        Uri pizza = resolver.insert(uri, ReflectionDatabaseHelper.toContentValues(row("s4", "12\" pizza"), 1L));
        // s4 was stored through the resolver with a double quote in its value, and the upsert
        // still finds it by id, so only s5 is inserted.
        assertEquals(1, SubscriptionsHelper.insertSubscriptionsInDb(context, Arrays.asList(row("s4", "12\" pizza"), row("s5", "f"))));
        assertEquals(1, resolver.delete(pizza, null, null));
        assertEquals(Collections.singletonList("s5 team EQUAL f"), table());
    }

    @Test
    public void storedRowsGroupIntoEvents() {
        // An empty table gives an empty list, while transformEvents on null gives null.
        assertTrue(delegator.getEventsListFromDb(context).isEmpty());
        assertNull(SubscriptionsHelper.transformEvents(context, null));
        SubscriptionsHelper.insertSubscriptionsInDb(context, Arrays.asList(row("s1", "a"), row("s1", "b"), row("s2", "c")));

        List<Event> events = delegator.getEventsListFromDb(context);
        // Three rows over two subscription ids give two events, and s1 holds two filters.
        assertEquals(2, events.size());
        // The order of events is not fixed, so s1 is picked by name.
        Event s1 = events.get(0).name.equals("s1") ? events.get(0) : events.get(1);
        assertEquals(2, s1.filters.size());
        assertEquals("team", s1.filters.get(0).property);

        delegator.getEventsListFromDbAsynchronously(context);
        // The asynchronous variant reports through onEventsRetrievedFromDb, which Recorder logs as
        // "Events 2".
        awaitCall("Events 2");
    }
}
