package mue;

/**
 * Test robot: the real robot, whose action fails with a runtime exception in the first round.
 */
public class FailingWaveSurfer extends WaveSurfer {
    protected void action() {
        if (this.getRoundNum() == 0) {
            throw new IllegalStateException("failing on purpose");
        }
        super.action();
    }
}
