/*
 * Steps through a list of sprite frame numbers as elapsed time is fed in. The animation starts
 * idle, so update does nothing until reset starts it at the first frame. Each full frameDuration
 * of accumulated time advances one frame. After the last frame it wraps when looping is set and
 * otherwise becomes finished, which stops updates and makes BoardRenderer draw nothing for it.
 */
package main;

public final class FrameAnimation {
    private boolean idle;
    private int frameIndex;
    private int frameTime;
    private int frameDuration;
    public int[] frames;
    private boolean looping;
    private boolean finished;

    public FrameAnimation(int[] frames, int frameDuration) {
        this.frames = frames;
        this.idle = true;
        this.finished = false;
        this.frameDuration = frameDuration;
    }

    private final void advance(int elapsed) {
        this.frameTime += elapsed;

        // A large elapsed value can advance several frames in a single call; any leftover time
        // carries into the next call.
        while (this.frameTime >= this.frameDuration) {
            this.frameTime -= this.frameDuration;
            if (this.frameIndex < this.frames.length - 1) {
                this.frameIndex++;
            } else if (this.looping) {
                this.frameIndex = 0;
            } else {
                this.finished = true;
            }
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final int getFrame() {
        return this.frames[this.frameIndex];
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void update(int elapsed) {
        if (!this.idle && !this.finished) {
            this.advance(elapsed);
        }
    }

    public final void reset() {
        this.idle = false;
        this.finished = false;
        this.frameIndex = 0;
        this.frameTime = 0;
    }
}
