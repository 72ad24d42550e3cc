package kd.pmgt.pmba.report.form;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportList;

/**
 * The tests' data file, testdata.json, with {Y}, {Y-1} and {Y+1} read as this year and the years
 * beside it, and what the tests read back from a form.
 */
final class TestData {

    static final int Y = LocalDate.now().getYear();

    private TestData() {
    }

    static JSONObject root() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(TestData.class.getResource("/testdata.json").toURI())), StandardCharsets.UTF_8)
                    .replace("{Y-1}", String.valueOf(Y - 1)).replace("{Y+1}", String.valueOf(Y + 1)).replace("{Y}", String.valueOf(Y));
            return JSON.parseObject(text);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject load() {
        return load(root());
    }

    static JSONObject load(JSONObject root) {
        MemoryStore.load(root.toJSONString());
        return root;
    }

    /** The record of the data file with this id, to change it before load. */
    static JSONObject record(JSONObject root, String entity, long id) {
        for (Object item : root.getJSONObject("data").getJSONArray(entity)) {
            if (((JSONObject) item).getLongValue("id") == id) {
                return (JSONObject) item;
            }
        }
        throw new IllegalArgumentException(entity + " has no record " + id);
    }

    /** The report's rows, as the list shows them. */
    static List<DynamicObject> rows(FormView view) {
        ReportList list = view.getControl("reportlistap");
        ReportListModel model = (ReportListModel) list.getReportModel();
        return new ArrayList<>(model.getRowData(0, model.getRowCount()));
    }
}
