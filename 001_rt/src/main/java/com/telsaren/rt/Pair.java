/*
 * Holds two mutable values of independent types, read with first() and second() and replaced with
 * the setters; the no-argument constructor leaves both null.
 */
package com.telsaren.rt;

/**
 * Two values that can be read and replaced.
 */
class Pair<A, B>
{
    private A first;
    private B second;

    Pair()
    {
    }

    Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    A first()
    {
        return first;
    }

    B second()
    {
        return second;
    }

    void setFirst(A first)
    {
        this.first = first;
    }

    void setSecond(B second)
    {
        this.second = second;
    }
}
