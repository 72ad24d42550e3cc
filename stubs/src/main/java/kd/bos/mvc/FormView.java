// Stand-in for the host platform (kd.bos): a form opened by FormHost, with its plugins, model and
// controls. What the user would see or be taken to is recorded here: tips and messages, the
// forms shown, control captions, and the commands sent to controls in the browser.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final JSONObject form;
    private final FormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> notices = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientCommands = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    public FormView(FormShowParameter showParameter, MainEntityType type, JSONObject form) {
        this.showParameter = showParameter;
        this.form = form;
        this.model = new FormDataModel(this, type, form.getJSONObject("defaults"));
    }

    public JSONObject getForm() {
        return form;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public List<String> getNotices() {
        return notices;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The commands sent to controls, each {control key, method name, arguments}. */
    public List<Object[]> getClientCommands() {
        return clientCommands;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter, where the platform would open the form in the client; no
        // form opens and none of its plugins run.
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        notices.add("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notices.add("tip: " + message);
    }

    /**
     * Empty in this stub, as are hideLoading and updateView below, where the platform shows or
     * hides a loading mask or refreshes the control in the client; nothing is recorded for tests
     * to check.
     */
    @Override
    public void showLoading(LocaleString message) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<String, Object>()).putAll(metadata);
    }

    @Override
    public void invokeOperation(String operateKey) {
        FormHost.operate(this, operateKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return (T) (IClientViewProxy) (key, methodName, args) -> clientCommands.add(new Object[]{key, methodName, args});
    }
}
