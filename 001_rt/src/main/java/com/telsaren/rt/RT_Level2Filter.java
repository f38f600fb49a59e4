package com.telsaren.rt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The filter of {@link RT_Level2Feature}: for each ":L2" request it keeps the bid and ask books,
 * best price first and then in order of arrival, of the orders (ORDER_CODE) its messages add,
 * change (MSG_TYPE other than "D") and delete ("D"). It writes the order's row into BID_INDEX_1
 * or ASK_INDEX_1 (a deleted order's row is the one it had before), and fills the price, volume,
 * time and market maker that the message lacks from the stored order. A stale message empties
 * the books.
 */
public final class RT_Level2Filter implements RT_Filter
{
    /** the price, volume, time and market maker fields of each side */
    private static final int[] BID_FIDS = { FIDS.BID_1, FIDS.BID_VOL_1, FIDS.BID_TIME_1, FIDS.MARKET_MAKER_ID };
    /**
     * Index 0 of each array must be the price, read when an order is added or changed; both arrays
     * must have the length of BID_FIDS, which sizes Order.values.
     */
    private static final int[] ASK_FIDS = { FIDS.ASK_1, FIDS.ASK_VOL_1, FIDS.ASK_TIME_1, FIDS.MARKET_MAKER_ID };

    private static final class Order
    {
        final String code;
        /**
         * Sequence number within its Books that breaks price ties; a changed order keeps it, so it
         * does not lose its place among equal prices.
         */
        final long arrival;
        /** the last values of the fields of its side */
        final String[] values = new String[BID_FIDS.length];
        double price;

        Order(String code, long arrival)
        {
            this.code = code;
            this.arrival = arrival;
        }
    }

    /** the books of one subscription */
    private static final class Books
    {
        final List<Order> bid = new ArrayList<>();
        final List<Order> ask = new ArrayList<>();
        long arrivals = 0;
    }

    private final Map<RT_Consumer.Subscription, Books> books = new HashMap<>();
    private boolean active = false;

    @Override
    public boolean onRequest(RT_Consumer.Subscription clntSub, RT_Request req)
    {
        // ":L2" may be anywhere in the symbol, in any case. A repeated request replaces the books
        // with empty ones.
        if (req.bypassFilters() || !isActive() || !clntSub.getRequestedSymbol().toUpperCase().contains(":L2"))
            return false;
        books.put(clntSub, new Books());
        return true;
    }

    @Override
    public boolean filterOff(RT_Consumer.Subscription clntSub, RT_Message msg)
    {
        return !books.containsKey(clntSub);
    }

    @Override
    public MessageState onMessage(RT_Consumer.Subscription clntSub, RT_Message msg)
    {
        Books b = books.get(clntSub);
        if (b == null)
            return MessageState.NOT_UPDATED;
        // Stale empties both books but keeps the subscription, so later messages rebuild them;
        // closed drops it, and filterOff then skips its messages.
        if (msg.isStale())
        {
            b.bid.clear();
            b.ask.clear();
            return MessageState.NOT_UPDATED;
        }
        if (msg.isClosed())
        {
            books.remove(clntSub);
            return MessageState.NOT_UPDATED;
        }
        if (!msg.exists(FIDS.ORDER_CODE))
            return MessageState.NOT_UPDATED;

        String code = msg.getField(FIDS.ORDER_CODE);
        // Bid if the message has a bid price, or has no ask price and the code is already in the
        // bid book; anything else is treated as ask.
        boolean bid = msg.exists(FIDS.BID_1) || !msg.exists(FIDS.ASK_1) && indexOf(b.bid, code) >= 0;
        List<Order> book = bid ? b.bid : b.ask;
        int[] fids = bid ? BID_FIDS : ASK_FIDS;
        int row = indexOf(book, code);
        Order order = row < 0 ? null : book.get(row);
        // Deleting an unknown order leaves the message unchanged; otherwise row stays the order's
        // old row for the index field.
        if ("D".equals(msg.getField(FIDS.MSG_TYPE)))
        {
            if (order == null)
                return MessageState.NOT_UPDATED;
            book.remove(row);
        }
        else
        {
            // The price comes from the message, else from the stored order; an unparseable one
            // returns before the book is touched.
            double price = RT_CalculatorFilter.number(msg.exists(fids[0]) ? msg.getField(fids[0]) : order == null ? null : order.values[0]);
            if (Double.isNaN(price))
                return MessageState.NOT_UPDATED;
            // An existing order is taken out first so it can be reinserted where its new price
            // belongs.
            if (order == null)
                order = new Order(code, b.arrivals++);
            else
                book.remove(row);
            // Only fields the message carries overwrite; the others keep their last values.
            for (int i = 0; i < fids.length; i++)
                if (msg.exists(fids[i]))
                    order.values[i] = msg.getField(fids[i]);
            order.price = price;
            row = 0;
            // Stops at the first order this one comes before. Bids of 10.0 and 9.5 plus a later
            // 9.5 give row 2.
            while (row < book.size() && !before(order, book.get(row), bid))
                row++;
            book.add(row, order);
        }
        for (int i = 0; i < fids.length; i++)
            if (!msg.exists(fids[i]) && order.values[i] != null)
                msg.setField(fids[i], order.values[i]);
        // The row is zero-based.
        msg.setField(bid ? FIDS.BID_INDEX_1 : FIDS.ASK_INDEX_1, Integer.toString(row));
        return MessageState.UPDATED;
    }

    private static int indexOf(List<Order> book, String code)
    {
        for (int i = 0; i < book.size(); i++)
            if (book.get(i).code.equals(code))
                return i;
        return -1;
    }

    /**
     * @return true if order a comes before order o: a better price, or the same price and earlier
     */
    private static boolean before(Order a, Order o, boolean bid)
    {
        return (bid ? a.price > o.price : a.price < o.price) || a.price == o.price && a.arrival < o.arrival;
    }

    @Override
    public void onCancel(RT_Consumer.Subscription clntSub)
    {
        books.remove(clntSub);
    }

    @Override
    public boolean start()
    {
        active = true;
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!active)
            return false;
        books.clear();
        active = false;
        return true;
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void clear()
    {
        books.clear();
    }

    @Override
    public String featureType()
    {
        return RT_Level2Filter.class.getName();
    }
}
