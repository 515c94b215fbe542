/*
 * Watches network state for the core on its own thread. After a start delay it checks the
 * connection once, then loops: it re-detects netState unless a recent state 2 is still fresh, then
 * waits in ten slices. Between slices it probes checkConnection, and a successful probe or a
 * network change ends the cycle early. The loop ends when stopped is set or the core is stopping,
 * and inetCheckWakeup cuts a wait short.
 */
package com.lanmelio.mizudroid.sipstack;

public final class InetCheckThread extends Thread
{
    PhoneCore stack = null;
    boolean initial = false;
    boolean stopped = false;
    /**
     * Stays at -1 until the first detection; run treats 2 as a fresh usable state and 1 as the
     * only state that lets a network change continue the cycle.
     */
    int netState = -1;

    public InetCheckThread(PhoneCore _stack)
    {
        stack = _stack;
    }

    // sleeps in 200 msec steps; returns true on timeout or wakeup request, false if stopped
    private boolean sleepUnlessStopped(long msec)
    {
        try
        {
            if ( stopped == true || stack == null || stack.stopping == true )
                return false;

            // For example, 3000 ms gives 15 steps. Remainders under 200 ms are dropped, so a
            // request below 200 ms returns true at once.
            long y = msec / 200L;
            for(int i = 0; i < y; i++)
            {
                sleep(200L);
                if (stack.inetCheckWakeup == true)
                {
                    stack.inetCheckWakeup = false;
                    return true;
                }
                if ( stopped == true || stack == null || stack.stopping == true )
                    return false;
            }
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    @Override
    public final void run()
    {
        try
        {
            stack.setThreadName("inetcheck");
            AppUtil.init();
            setName("inetcheck");
            stack.setThreadName("inetcheck1");

            // Without randomInetCheckDelay the cycle is 60 s. With it, the cycle is a random
            // length between 10 and 80 s, and the start pause of 0.2 to 10 s ignores stop
            // requests.
            long k = 60000L;
            stopped = false;

            if(stack.randomInetCheckDelay)
            {
                k = stack.random(10000, 80000);
                long i = stack.random(200, 10000);
                sleep(i);
            }
            else
                sleepUnlessStopped(3000L);
            // Slice length: a 60000 ms cycle gives 6000 ms slices.
            long k10 = k / 10;

            boolean bool = false;

            stack.checkConnection(true);

            while(stopped == false && stack.stopping == false)
            {
                // Detection is skipped only when the last cycle did not end with a successful
                // probe, netState is 2, and the last state change lies 0 to 8 s back while the
                // network is usable. A successful probe forces the next detection through, with
                // its second argument set to true.
                if(stack.netCheckEnabled == true && 
                        !(
                        bool == false 
                        && netState == 2 
                        && stack.lastNetStateTime != 0L 
                        && (PhoneCore.now() - stack.lastNetStateTime) < 8000L 
                        && (PhoneCore.now() - stack.lastNetStateTime)>=0 
                        && stack.isNetworkUsable()
                        )
                        )
                    netState = stack.detectNetState(false, (initial || bool));

                bool = false;
                for (int i = 0; i < 10; i++)
                {
                    // During an active call each slice is followed by ten more, 60 s with the
                    // default cycle. A false return, meaning stopped, ends the cycle.
                    if (!sleepUnlessStopped(k10) || (stack.isCallActive() && !sleepUnlessStopped(10 * k10)))
                        break;
                    // A pending network change (state 1 or 2) is marked as handled with 3. The
                    // cycle restarts right away unless netState is 1.
                    if (stack.netChangeState > 0 && stack.netChangeState < 3)
                    {
                        stack.netChangeState = 3;
                        if(netState != 1)
                            break;
                    }
                    
                    // The probe is skipped while state 2 is fresh, while checking is disabled,
                    // during a call, or when suppressReconnect is set with netState 2.
                    if(
                            (netState == 2 && stack.lastNetStateTime != 0L && (PhoneCore.now() - stack.lastNetStateTime) < 8000L &&  (PhoneCore.now() - stack.lastNetStateTime)>=0) || 
                            !stack.netCheckEnabled || 
                            stack.isCallActive() || 
                            (stack.suppressReconnect && netState == 2) ? false : true)
                    {
                        if (stack.checkConnection(false))
                        {
                            bool = true;
                            break;
                        }
                    }
                }
            }       
        }
        catch (Throwable e)
        {
        }
    }

}
