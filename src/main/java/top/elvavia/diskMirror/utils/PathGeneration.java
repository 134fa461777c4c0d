package top.elvavia.diskMirror.utils;

import com.alibaba.fastjson2.JSONObject;

import top.elvavia.utils.transformation.Transformation;

/**
 * 路径生成器：根据传递的信息生成路径
 */
public interface PathGeneration extends Transformation<JSONObject, String[]> {}
