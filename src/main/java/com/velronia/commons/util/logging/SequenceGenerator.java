package com.velronia.commons.util.logging;

import java.util.Hashtable;

/**
 * Simple sequence generator to generate an entire series of sequence numbers.
 */
public class SequenceGenerator
{
    /**
     * Repository of sequence counters, keyed by sequence name.
     */
    private static Hashtable<String, SequenceCounter> sequences = new Hashtable<String, SequenceCounter>();
    
    /**
     * Used to create the sequence number for a given sequence.
     * @param sequenceName Name of the sequence
     * @return The next sequence number
     */
    public static synchronized long nextValue(String sequenceName)
    {
        // The method-level lock makes lookup and insert one step, which the Hashtable alone would
        // not; a null name throws NullPointerException.
        SequenceCounter curVal = sequences.get(sequenceName);
        if(curVal == null)
        {
            curVal = new SequenceCounter();
            sequences.put(sequenceName, curVal);
        }
        
        return curVal.increment();
    }
}
