// Stand-in for the host platform (kd.bos): a form as its plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showLoading(LocaleString message);

    void hideLoading();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void invokeOperation(String operateKey);

    <T> T getService(Class<T> type);
}
