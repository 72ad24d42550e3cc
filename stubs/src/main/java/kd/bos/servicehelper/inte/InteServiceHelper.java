// Stand-in for the host platform (kd.bos): a user's formats, from bos_user's dateformat.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.format.DateFormatObject;
import kd.bos.format.FormatObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {

    public static FormatObject getUserFormat(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        String dateFormat = user == null ? null : user.getString("dateformat");
        return new FormatObject(new DateFormatObject(StringUtils.isEmpty(dateFormat) ? "yyyy-MM-dd" : dateFormat));
    }
}
