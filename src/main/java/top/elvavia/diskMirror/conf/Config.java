package top.elvavia.diskMirror.conf;

import com.alibaba.fastjson2.JSONObject;

/**
 * 盘镜的配置/请求参数，以 JSON 形式保存
 */
public class Config extends JSONObject {
}
