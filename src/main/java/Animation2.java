import javax.microedition.lcdui.Graphics;

/**
 * An effect on an actor: one action of an animation (the scene's effect animation, see
 * World.mapId), played once at the actor's anchor. Actor.addEffect makes it and Actor.paint draws
 * it; Game reads its steps to time hits and screen cues.
 */
public final class Animation2 {
   private Animation anim;
   private short action;
   /** {step, tick}, advanced once per paint. */
   private short[] state = new short[2];
   private boolean finished;

   /**
    * set indexes World.animations (-1 = none, which finishes at once). Actor passes the anchor's
    * position and side too, but the effect is drawn where paintEffect is told.
    */
   public Animation2(short set, short action, int x, int y, int color, int total, boolean repeat, int align, int side, Actor owner) {
      // A negative set gives no animation. The effect is then finished from the start, so no
      // method below touches anim.
      this.anim = set < 0?null:World.animations[set];
      this.action = action;
      this.finished = this.anim == null || action < 0 || action >= this.anim.actionCount;
   }

   /** Draws the current step at (x, y) and advances; true once the action has played out. */
   public final boolean paintEffect(Graphics g, int x, int y, int side) {
      if(!this.finished) {
         // It is drawn before the advance, so the last step is shown before the wrap ends the
         // effect. A one-step action of duration 1 finishes on its first paint.
         this.anim.drawFrame(g, this.action, this.state[0], x, y, false);
         this.anim.advance(this.action, this.state);
         // advance wraps to {0, 0} after the last step
         this.finished = this.state[0] == 0 && this.state[1] == 0;
      }

      return this.finished;
   }

   /** True on the first tick of a step that carries an event. */
   public final boolean isActive() {
      // Tick 0 is the first tick of a step, so the event is seen once per step between paints.
      return !this.finished && this.state[1] == 0 && this.anim.hasEvent(this.action, this.state[0]);
   }

   /** True while the current step's flag is set. */
   public final boolean isDone() {
      return !this.finished && this.anim.getFrameFlag(this.action, this.state[0]) != 0;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   /** The current step's cue (10 to 15 are screen cues, see Game.playEffect), 0 when it has none. */
   public final int getSpriteId() {
      return this.finished?0:this.anim.getFrameSpan(this.action, this.state[0]);
   }
}
