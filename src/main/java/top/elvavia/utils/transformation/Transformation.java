package top.elvavia.utils.transformation;

import java.io.Serializable;

/**
 * 用于转换接口
 *
 * @param <InputType>  接口的输入类型
 * @param <OutputType> 接口的输出类型
 */
public interface Transformation<InputType, OutputType> extends Serializable {
    /**
     * 输出函数，留给Lambda等重写
     *
     * @param i 输入
     * @return 输出
     */
    OutputType function(InputType i);
}
