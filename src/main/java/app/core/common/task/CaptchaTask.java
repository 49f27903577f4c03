// A captcha job that can be started.
package app.core.common.task;

/**
 * Starts a job; execute takes nothing and returns nothing.
 */
public interface CaptchaTask {
    void execute();
}
