/**
 * Makes itself the world's current checkpoint once activate() has been called or the living player
 * stands inside its hit box. On takeover it resets the previous checkpoint (routeIndex -1,
 * setFlags(256), clearFlags(8) and clearFlags(16)), moves World.spawnPoint to
 * World.getSpawnPoint(attrs[1]) and stores itself in World.checkpoint. While it stays current,
 * updateByState does nothing, and it returns 0 in every case.
 */
public final class Checkpoint extends Actor
{
    private boolean activated;
    
    public final void init()
    {
    }
    
    public final void refresh()
    {
    }
    
    public final void activate()
    {
        this.activated = true;
    }
    
    public final byte updateByState()
    {
        if (World.checkpoint != this)
        {
            final Actor player = World.player;
            
            if (World.player.isDead())
                return 0;
            
            final short[] hitBox = getHitBox();
            
            if (this.activated || GraphicsUtil.isInsideBox(player.attrs[8], player.attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3]))
            {
                // release the previously active checkpoint
                if (World.checkpoint != null && World.checkpoint != this)
                {
                    World.checkpoint.routeIndex = -1;
                    World.checkpoint.setFlags(256);
                    World.checkpoint.clearFlags(8);
                    World.checkpoint.clearFlags(16);
                }
                
                World.spawnPoint = World.getSpawnPoint(this.attrs[1]);
                World.checkpoint = this;
            }
        }
        
        return 0;
    }
    
    public final void applyEffect(final int value, final boolean enabled)
    {
    }
    
    public final byte[][] buildTable()
    {
        return new byte[][] {Actor.ACTION_CODES, new byte[0]};
    }
}
