final class GameLoopThread extends Thread
{
    // keeps loading until the world reports full progress
    public final void run()
    {
        try
        {
            // An exception thrown by a load step ends the thread with loading left incomplete; the
            // world is never retried here.
            while (World.getLoadProgress() < 100)
                World.loadNext();
            
            return;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
}
