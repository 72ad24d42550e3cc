// Stand-in for the host platform (kd.bos): the channel of commands to a control in the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
