/*
 * Base row of a form template: each Widget is a TableRow holding a title TextView and one input
 * view of type V, built by reflection from the subclass's generic type argument. After
 * construction, parse reads the shared JSON config (id, title, key, checkers), and subclasses
 * extend it with their own keys after calling super. check runs the parsed checkers against
 * getValue and shows a failure text. getKV pairs the configured key with the current value.
 * Subclasses supply getValue and any extra parsing.
 */
package com.calvavik.client.business.task.template.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.template.widget.checker.Checker;
import com.calvavik.client.business.task.template.widget.checker.IChecker;
import com.calvavik.client.business.task.template.widget.checker.RelationShip;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.util.Helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模板中的控件基类
 */
public abstract class Widget<V extends View> extends TableRow {

    // 提交数据时，每个控件所使用的key值
    private KV kv = new KV();
    // 每个widget在模板中的位置id
    private String id;
    // 每个控件具有的检测组件
    private List<IChecker> checkers = new ArrayList<IChecker>();
    /** 每个widget的标题 */
    private TextView titleTV;
    // 每个控件的具体显示实现类
    private V view;

    /**
     * 构造方法
     */
    public Widget(Context context) {
        // The input view is created inside this constructor, so subclass constructors can use
        // getView() as soon as super returns.
        super(context);

        // 设置标题文本属性、位置，并添加到布局管理器TableRow中
        titleTV = new TextView(context);
        titleTV.setTextSize(16);
        titleTV.setTextColor(Color.BLACK);
        titleTV.setGravity(Gravity.CENTER_VERTICAL);

        // 反射创建真正实现该控件显示的具体实现类
        view = createView(context, this.getClass());

        // Only the title gets fill-parent layout params; the input view is added with the row's
        // default params.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // 将其添加到布局管理器中
        addView(titleTV, layoutParams);
        addView(view);
        setGravity(Gravity.CENTER);

        // Vertical padding of 5 dp, converted to pixels for the device density.
        int p = UIUtil.dip2px(context, 5);
        setPadding(0, p, 0, p);
    }

    /**
     * parse common configuration
     */
    public void parse(JSONObject widget) {
        // The tag is the concrete subclass's simple name, for example WComboBox, so the logs show
        // which widget type was parsed.
        String tag = getTAG();

        // 解析每个控件的id
        if (widget.has("id")) {
            // Without an id key the field stays null; a read failure is logged and also leaves it
            // null.
            try {
                id = widget.getString("id");
            } catch (Exception e) {
                DebugLog.e(tag, "parse()", e);
            }
        }
        DebugLog.d(tag, "parse() id = " + id);

        // 解析出每个控件的标题title与key，接着设置标题
        try {
            // title and key are both required: if either is absent, getString throws, the outer
            // catch logs it, and the key and every checker after that point are skipped.
            String title = widget.getString("title");
            DebugLog.d(tag, "parse() title = " + title);

            // An empty title hides the label completely, since GONE frees its space; otherwise a
            // separator is appended, so "Name" becomes "Name : ".
            if (TextUtils.isEmpty(title)) {
                titleTV.setVisibility(View.GONE);
            } else {
                title += " : ";
                titleTV.setText(title);
            }

            String key = widget.getString("key");
            DebugLog.d(tag, "parse() key = " + key);
            kv.setKey(key);

            // 解析配置文件中的检测项
            if (widget.has("checkers")) {
                JSONArray array = widget.getJSONArray("checkers");
                for (int i = 0; i < array.length(); i++) {
                    // An entry that is not a JSON object throws here and, through the outer catch,
                    // drops it and all later checker entries.
                    JSONObject checkerJO = array.getJSONObject(i);

                    String regex = "";
                    if (checkerJO.has("regex")) {
                        try {
                            regex = checkerJO.getString("regex");
                        } catch (Exception e) {
                            DebugLog.e(tag, "parse()", e);
                        }
                    }
                    DebugLog.d(tag, "regex = " + regex);
                    String checkerName = "";
                    try {
                        checkerName = checkerJO.getString("name");
                    } catch (Exception e) {
                        DebugLog.e(tag, "parse()", e);
                    }
                    DebugLog.d(tag, "checkerName = " + checkerName);

                    String failText = "";
                    try {
                        failText = checkerJO.getString("failText");
                    } catch (Exception e) {
                        DebugLog.e(tag, "parse()", e);
                    }
                    DebugLog.d(tag, "failText = " + failText);

                    // AND is the default: a missing relationShip is logged and keeps AND, and any
                    // string other than "&&" or "||" also maps to AND.
                    RelationShip relationShip = RelationShip.AND;
                    try {
                        String str = checkerJO.getString("relationShip");
                        DebugLog.d(tag, "relationShipStr = " + str);

                        if ("&&".equals(str)) {
                            relationShip = RelationShip.AND;
                        } else if ("||".equals(str)) {
                            relationShip = RelationShip.OR;
                        } else {
                            relationShip = RelationShip.AND;
                        }
                    } catch (Exception e) {
                        DebugLog.e(tag, "parse()", e);
                    }

                    IChecker checker = null;
                    // With no regex, the checker class is created by name through
                    // Helper.newInstance and is dropped if that yields null. With a regex, a plain
                    // Checker is built and the name is ignored.
                    if (TextUtils.isEmpty(regex)) {
                        // 根据checkerName反射得到相关checker的方法，并返回它的实例
                        checker = (IChecker) Helper.newInstance(checkerName);
                        if (checker != null) {
                            checker.setRegex(regex);
                            checker.setFailText(failText);
                            checker.setRelationShip(relationShip);

                            checkers.add(checker);
                        }
                    } else {
                        checker = new Checker();
                        checker.setRegex(regex);
                        checker.setFailText(failText);
                        checker.setRelationShip(relationShip);

                        checkers.add(checker);
                    }
                }
                DebugLog.d(tag, "checkers = " + checkers);
            }
        } catch (Exception e) {
            DebugLog.e(tag, "parse()", e);
        }
    }

    /**
     * check input value
     * checkers检测用户的输入的正确性
     * 返回值boolean
     */
    public final boolean check() {
        // The value is read once, so every checker tests the same string.
        String value = getValue();

        boolean isValide = true;
        if (!checkers.isEmpty()) {
            IChecker failedChecker = null;
            // Every checker runs, even after one fails, because a later OR can still make the
            // overall result pass.
            for (int i = 0; i < checkers.size(); i++) {
                IChecker checker = checkers.get(i);
                boolean result = checker.check(value);
                // Only the earliest failing checker is kept, and its text is the one shown.
                if (!result && failedChecker == null) {
                    failedChecker = checker;
                }

                // 针对多个检测项下验证输入正确与否
                if (i == 0) {
                    // nothing，第一个校验器不需要考虑任何关系
                    isValide = result;
                } else {
                    // 得到当前checker的关系
                    RelationShip relationShip = checker.getRelationShip();
                    // For example, results [false, true] with the second checker set to OR give
                    // false || true = true, so the row passes although the first checker failed.
                    // Results [true, false] with AND give false, and the second checker's text is
                    // shown.
                    switch (relationShip) {
                        case AND: {
                            isValide = isValide && result;
                            break;
                        }

                        case OR: {
                            isValide = isValide || result;
                            break;
                        }
                    }
                }
            }

            // Checkers run in list order and their results are combined left to right by each
            // checker's relationship. If the combined result fails, the failText of the first
            // failing checker is shown for 2000 ms.
            if (!isValide) {
                // failedChecker cannot be null here: the combined result is false only if at least
                // one checker returned false.
                String failText = failedChecker.getFailText();

                CustomToast.makeText(getContext(), failText, 2000).show();
                return false;
            }
        }

        // With no checkers the row is always valid.
        return isValide;
    }

    /**
     * get widget id
     */
    public String getID() {
        // Stays null until parse has read an id.
        return id;
    }

    /**
     * get KV
     */
    public final KV getKV() {
        // The value is refreshed on every call, and the same KV instance is returned each time, so
        // a caller holding an earlier result sees it change.
        kv.setValue(getValue());
        return kv;
    }

    public final List<IChecker> getCheckers() {
        // Returns the live list, so adding to it changes what check runs.
        return checkers;
    }

    /**
     * get value
     * 子类必须实现
     * 获取用户输入的值
     */
    protected abstract String getValue();

    /**
     * 针对具体的控件，子类可返回其具体的控件视图
     */
    public final V getView() {
        return view;
    }

    protected final String getTAG() {
        return this.getClass().getSimpleName();
    }

    /**
     * 通过反射机制来创建具体对象
     */
    private V createView(Context context, Class subClass) {
        // The view class comes from the type argument of the nearest parameterized superclass. For
        // WComboBox that is Widget<Spinner>, giving Spinner. For WAgeComboBox the superclass
        // WComboBox is not parameterized, so the cast throws and the catch retries one level up,
        // where it finds Spinner.
        V v = null;
        try {
            // 得到subClass所表示的类型的Type
            Type type = subClass.getGenericSuperclass();

            // 得到此泛型类参数的具体class
            ParameterizedType pt = (ParameterizedType) type;
            Type[] types = pt.getActualTypeArguments();
            // types[0] must be a concrete class; a type variable fails this cast and sends the
            // search further up the hierarchy.
            Class cls = (Class) types[0];
            String className = cls.getName();
            DebugLog.d(getTAG(), "className = " + className);

            // 反射拿到c的构造方法，每个节点控件的创建均由Context作为参数来创建
            Class<?> c = Class.forName(className);
            // The view type needs a constructor that takes only a Context, which the Android view
            // classes used by these widgets provide.
            Constructor<?> con = c.getDeclaredConstructor(Context.class);
            // setAccessible allows a non-public constructor to be used as well.
            con.setAccessible(true);
            @SuppressWarnings("unchecked")
            V vv = (V) con.newInstance(new Object[] {
                context
            });
            v = vv;
        } catch (Exception e) {
            DebugLog.e(getTAG(), "getView()", e);
            // Any failure in the block, including the view's own constructor throwing, moves the
            // search one superclass up.
            v = createView(context, subClass.getSuperclass());
        }

        return v;
    }
}
