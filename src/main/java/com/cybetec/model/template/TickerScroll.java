/*
 * Builds ticker scroll settings from an int array laid out as start delay, speed, end delay.
 * create returns null for a null array or any length other than three.
 */
package com.cybetec.model.template;

import com.cybetec.util.Utils;

public class TickerScroll
    {

    public int startDelay;

    public float speed;

    public int endDelay;
    
    
    private TickerScroll(int[] scroll)
        {
        startDelay = scroll[0];
        endDelay = scroll[2];
        // Only the speed is scaled: for example, 4 with a scale of 1.5 gives 6.0. The delays are
        // copied as they are.
        speed = scroll[1] * Utils.sDimensionScale;        
        }
    
    public static TickerScroll create(int[] scroll)
        {
        if (scroll != null && scroll.length == 3)
            {
            return new TickerScroll(scroll);
            }
        else 
            {
            return null;
            }
        }
    }
