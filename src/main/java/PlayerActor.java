/**
 * Wandering actor that chases the player while the player stands inside its hit box. onState0
 * counts down waitTimer, then with an 8 percent chance per update picks a random facing and calls
 * setAction(1). onState1 walks, turns round when blocked or outside the hit box, and may rest 30
 * updates. While attrs[3] is 13, updateByState steers toward the player and sets layer to 1 on
 * contact. Unless attrs[3] is 12, that calls bindInstance on the Game entity with id stats[25], or
 * resets layer to 0 when that id is -1. updateByState returns 0 when tryStep(false) is true, else
 * layer.
 */
public final class PlayerActor extends Actor
{
    private static final short[][] animTable = new short[][]
    {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0]
    };
    
    private int waitTimer;

    public final void onState12() {
        clearFlags(8);
        clearFlags(512);
        setFlags(256);
    }

    public final void init()
    {
        stats = new short[28];
        stats[21] = attrs[16];
        stats[13] = attrs[18];
        stats[25] = attrs[17];
        stats[26] = attrs[19];
        stats[27] = attrs[20];
        setAction((short)0);
    }

    public final void refresh()
    {
        super.setAnimation(animTable[attrs[3]][attrs[15]]);
    }

    public final byte updateByState()
    {
        if (tryStep(false))
            return 0;

        switch (attrs[3])
        {
            default:
            {
                super.updateByState();
                break;
            }

            case 13:
            {
                ++stateTime;

                if (isNearPlayer())
                {
                    if (stateTime == 1 || isAnimDone())
                        setFacing(directionTo(World.player));
                    
                    final boolean moved = moveBy(attrs[15], 0, 0);
                    final short[] frame = Actor.getFrameOffset(attrs[6], attrs[7], (short)0, attrs[8], attrs[9]);

                    if (GraphicsUtil.isInsideBox(World.player.attrs[8], World.player.attrs[9], frame[0], frame[1], frame[2], frame[3]) && !hasFlag(256) && attrs[3] != 12)
                        layer = 1;
                    else if (!isInsideHitBox() || !moved)
                        setFacing(oppositeDirection());
                }
                else
                    setAction((short)0);

                break;
            }
        }

        // notify the actor linked through stats[25]
        if (layer == 1)
            if (attrs[3] != 12)
            {
                final short linkedId;

                if ((linkedId = stats[25]) != -1)
                {
                    final Actor linked;

                    if ((linked = World.getEntity(linkedId)) != null && linked instanceof Game)
                        ((Game)linked).bindInstance();
                }
                else
                    layer = 0;
            }

        return layer;
    }

    public final void onState0()
    {
        if (isNearPlayer())
            setAction((short)13);
        else if (waitTimer > 0)
            --waitTimer;
        else if (GraphicsUtil.chance(8))
        {
            setFacing((short)GraphicsUtil.randomInt(4));
            setAction((short)1);
        }
    }

    public final void onState2()
    {
    }

    public final void onState1()
    {
        final boolean moved = moveBy(attrs[15], 0, 0);

        if (!isInsideHitBox() || !moved)
            setFacing(oppositeDirection());
        else if (isAnimDone() && GraphicsUtil.chance(20))
        {
            waitTimer = 30;
            setAction((short)0);
        }
        else if (isNearPlayer())
            setAction((short)13);
    }

    public final void onState4()
    {
        stepMove();
    }

    public final void applyEffect(final int value, final boolean enabled)
    {
    }

    public final byte[][] buildTable()
    {
        return new byte[][] {Actor.ACTION_CODES, new byte[0]};
    }

    private boolean isInsideHitBox()
    {
        final short[] hitBox = getHitBox();

        return GraphicsUtil.isInsideBox(attrs[8], attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }

    private boolean isNearPlayer()
    {
        final Actor player = World.player;

        if (World.player.isDead())
            return false;

        final short[] hitBox = getHitBox();

        return GraphicsUtil.isInsideBox(player.attrs[8], player.attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }
}
