package com.velronia.commons.util.logging;

/**
 * Simple class to hold the current number in the series of sequence numbers.
 */
class SequenceCounter
{
    /**
     * Keeps track of the value within the current series.
     */
    long value = 0;
    
    /**
     * SequenceGenerator calls this under its own lock; the first value returned is 1.
     */
    long increment() { return ++value; }
}
