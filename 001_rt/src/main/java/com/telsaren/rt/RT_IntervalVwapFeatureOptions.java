package com.telsaren.rt;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * The interval of an interval VWAP request: trades from the start, inclusive, to the end,
 * exclusive. Both are local date-times in the form yyyyMMddHHmmss.
 */
public class RT_IntervalVwapFeatureOptions implements RT_FeatureOptions
{
    /** The options sent to the time-sales service. */
    public enum IntervalVwapOption
    {
        START_DATE, START_TIME, END_DATE, END_TIME, REQUEST_ID
    }

    /**
     * DateTimeFormatter is immutable, so these shared formatters may be used from several threads.
     */
    static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HHmmss");

    private final LocalDateTime start;
    private final LocalDateTime end;
    private final Map<IntervalVwapOption, String> options = new EnumMap<>(IntervalVwapOption.class);

    /**
     * @param startDateTime the start, yyyyMMddHHmmss
     * @param endDateTime the end, yyyyMMddHHmmss; null for the end of the start's day
     * @throws java.time.format.DateTimeParseException if a date-time is not in that form
     * @throws IllegalArgumentException if the end is not after the start
     */
    public RT_IntervalVwapFeatureOptions(String startDateTime, String endDateTime)
    {
        start = LocalDateTime.parse(startDateTime, dateTimeFormatter);
        // A null end is the midnight after the start's day: a start at 09:30:00 ends at 00:00:00,
        // with END_DATE one day later.
        end = endDateTime == null ? start.toLocalDate().plusDays(1).atStartOfDay()
                : LocalDateTime.parse(endDateTime, dateTimeFormatter);
        // Equal start and end are rejected as an empty interval. With a null end this cannot fail,
        // as the next midnight is always later.
        if (!end.isAfter(start))
            throw new IllegalArgumentException("Interval end " + endDateTime + " is not after its start " + startDateTime);
        options.put(IntervalVwapOption.START_DATE, dateFormatter.format(start));
        options.put(IntervalVwapOption.START_TIME, timeFormatter.format(start));
        options.put(IntervalVwapOption.END_DATE, dateFormatter.format(end));
        options.put(IntervalVwapOption.END_TIME, timeFormatter.format(end));
        // A fresh id per options object, so two objects with the same interval still differ.
        options.put(IntervalVwapOption.REQUEST_ID, UUID.randomUUID().toString());
    }

    /**
     * @return the value of an option, never null
     */
    public String getOption(IntervalVwapOption option)
    {
        // Never null, because the constructor puts every option.
        return options.get(option);
    }

    /**
     * @param dateTime yyyyMMddHHmmss
     * @return -1 before the interval, 0 inside it, 1 after it
     * @throws java.time.format.DateTimeParseException if dateTime is not in that form
     */
    public int compareDateTime(String dateTime)
    {
        LocalDateTime t = LocalDateTime.parse(dateTime, dateTimeFormatter);
        // Start inclusive, end exclusive: a time equal to the end gives 1, one equal to the start
        // gives 0.
        return t.isBefore(start) ? -1 : t.isBefore(end) ? 0 : 1;
    }
}
