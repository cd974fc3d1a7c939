/*
 * Stand-in for the platform's JSON result: code (0 success, 1 error), msg and data.
 */
package cn.wizzer.framework.base;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Result {

    private int code;

    private String msg;

    private Object data;

    public static Result success() {
        return new Result().setMsg("操作成功");
    }

    public static Result error() {
        return new Result().setCode(1).setMsg("操作失败");
    }

    public static Result error(String msg) {
        return error().setMsg(msg);
    }

    public Result addMsg(String msg) {
        return setMsg(msg);
    }
}
