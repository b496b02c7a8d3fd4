/*
 * Checks beacon event behaviour through the JSON the app receives. Each entry is built by json(),
 * and its trigger window is given as HH:mm strings that at() computes from the current clock. The
 * first test reads isTimeWindowOpen for windows around now, ahead of now, and whose close comes
 * before their open. The second checks that setEventTriggered is remembered for the same eventID
 * across new instances, and that a saved window whose close date has passed no longer counts. The
 * third checks which events getiBeaconEvents matches for a uuid, major and minor, and how the
 * unique identifier lists collapse.
 */
package com.taldato.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldato.utilities.GDPersitantDataHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDiBeaconEventTest {

	/**
	 * Two distinct beacon UUIDs in upper case; the list test also queries the first in lower case.
	 */
	private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
	private static final String OTHER = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

	/** The time of day minutesFromNow away, as HH:mm; the day wraps at midnight. */
	private static String at(int minutesFromNow) {
		// Calendar.add carries minutes into hours and days, so at(-60) called at 00:30 gives
		// "23:30".
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutesFromNow);
		// Locale.US keeps the digits ASCII whatever the default locale, and %02d pads, so 9:05
		// prints as "09:05".
		return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	/**
	 * Only eventID, uuid, major, minor and the window vary; the message, system and action fields
	 * are the same in every entry.
	 */
	private static JSONObject json(int id, String uuid, int major, int minor, String start, String end) throws Exception {
		return new JSONObject().put("eventID", id).put("uuid", uuid).put("majorValue", major).put("minorValue", minor)
				.put("systemID", "101").put("systemKey", "okw-demo").put("messageTitle", "Spa").put("messageBody", "Half price")
				.put("messageEngage", "Book").put("messageDismiss", "Later").put("action", "12").put("actionType", "internal")
				.put("triggerStartTime", start).put("triggerEndTime", end);
	}

	/**
	 * Builds one event with id 1 and asks only whether its window contains the current time.
	 */
	private static boolean open(String start, String end) throws Exception {
		return new GDiBeaconEvent(json(1, UUID, 3, 1, start, end)).isTimeWindowOpen();
	}

	@Test
	public void timeWindowsAreOpenOnlyAroundNowAlsoWhenTheyRunThroughMidnight() throws Exception {
		// At 14:00 the window 13:00 to 15:00 holds now, while 15:00 to 16:00 lies wholly ahead.
		assertTrue(open(at(-60), at(60)));
		assertFalse(open(at(60), at(120)));
		// Closing before opening runs through midnight: open all day but the hour before the last.
		assertTrue(open(at(-60), at(-120)));
		// At 14:00 this is 15:00 to 13:00, which spans midnight but leaves now in the closed gap
		// between them.
		assertFalse(open(at(60), at(-60)));
	}

	@Test
	public void aTriggeredWindowIsSavedAndReadBackFromTheSameJson() throws Exception {
		// The same JSONObject is reused below so the second instance is built from identical
		// input.
		JSONObject entry = json(7, UUID, 3, 1, at(-60), at(60));
		GDiBeaconEvent event = new GDiBeaconEvent(entry);
		assertFalse(event.isTriggered());
		event.setEventTriggered();
		assertTrue(event.isTriggered());

		// A fresh instance reports triggered, so the state outlives the object; entry 8 differs
		// only in eventID and stays untriggered.
		assertTrue(new GDiBeaconEvent(entry).isTriggered());
		assertFalse(new GDiBeaconEvent(json(8, UUID, 3, 1, at(-60), at(60))).isTriggered());

		// Through midnight too, a triggered window ends at its close date.
		GDiBeaconEvent late = new GDiBeaconEvent(json(9, UUID, 3, 1, at(-60), at(-120)));
		late.setEventTriggered();
		assertTrue(late.isTriggered());
		long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
		// Replaces event 9's saved window with one that opened two days ago and closed a day ago,
		// also marked as spanning midnight.
		GDPersitantDataHelper.getInstance().saveTimeWindow(new JSONObject().put("spansMidnight", true)
				.put("openDate", now - 2 * day).put("closeDate", now - day).put("openingMinutes", 0)
				.put("closingMinutes", 0).toString(), 9);
		// With that expired window saved, event 9 rebuilt from the same JSON is no longer
		// triggered.
		assertFalse(new GDiBeaconEvent(json(9, UUID, 3, 1, at(-60), at(-120))).isTriggered());
	}

	/**
	 * Sorted sets make the assertions independent of the order of the returned arrays.
	 */
	private static Set<Integer> ids(GDiBeaconEvent[] events) {
		return Arrays.stream(events).map(GDiBeaconEvent::getEventID).collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * A map without minorValue yields "null" in that place, as the major-level lists show.
	 */
	private static Set<String> identifiers(HashMap<String, String>[] maps) {
		return Arrays.stream(maps).map(m -> m.get("uuid") + "/" + m.get("majorValue") + "/" + m.get("minorValue"))
				.collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	public void listMatchingTakesZeroAsAWildcardIgnoresUUIDCaseAndIdentifiersCollapse() throws Exception {
		// Entries 1 to 5 differ in their identifiers; entry 6 repeats entry 1's identifiers with a
		// narrower window.
		GDiBeaconEventList list = new GDiBeaconEventList(new JSONArray()
				.put(json(1, UUID, 3, 1, "00:00", "23:59")).put(json(2, UUID, 3, 0, "00:00", "23:59"))
				.put(json(3, UUID, 0, 0, "00:00", "23:59")).put(json(4, UUID, 4, 2, "00:00", "23:59"))
				.put(json(5, OTHER, 3, 1, "00:00", "23:59")).put(json(6, UUID, 3, 1, "08:00", "20:00")));

		// A lower-case query for 3/1 matches 1 exactly, 2 through its minor 0, 3 through 0/0, and
		// 6 whatever its window; 4 has major 4 and 5 the other UUID.
		assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 6)), ids(list.getiBeaconEvents(UUID.toLowerCase(Locale.US), 3, 1)));
		// A query major of 0 matches any major: 2 through its minor 0, 3 through 0/0, 4 exactly; 1
		// fails on minor 1.
		assertEquals(new TreeSet<>(Arrays.asList(2, 3, 4)), ids(list.getiBeaconEvents(UUID, 0, 2)));

		assertEquals(new TreeSet<>(Arrays.asList(UUID + "/3/1", UUID + "/3/0", UUID + "/0/0", UUID + "/4/2", OTHER + "/3/1")),
				identifiers(list.getUniqueiBeaconEventIdentifiers()));
		// Entry 6 has the same identifier as entry 1, so six entries give five.
		assertEquals(5, list.getUniqueiBeaconEventIdentifiers().length);
		// Without the minor, UUID/3 from entries 1, 2 and 6 collapses into one, leaving four.
		assertEquals(new TreeSet<>(Arrays.asList(UUID + "/3/null", UUID + "/0/null", UUID + "/4/null", OTHER + "/3/null")),
				identifiers(list.getMajorLevelUniqueiBeaconEventIdentifiers()));
		assertEquals(4, list.getMajorLevelUniqueiBeaconEventIdentifiers().length);
		// Major 1 with minor 23 and major 12 with minor 3 would both read "123" as plain digits,
		// yet stay two identifiers.
		assertEquals(2, new GDiBeaconEventList(new JSONArray().put(json(1, UUID, 1, 23, "00:00", "23:59"))
				.put(json(2, UUID, 12, 3, "00:00", "23:59"))).getUniqueiBeaconEventIdentifiers().length);
	}
}
