package top.elvavia.utils.transformation;

/**
 * 用于多输入转换接口
 *
 * @param <InputType>  接口的输入类型
 * @param <OutputType> 接口的输出类型
 */
public interface ManyTrans<InputType, OutputType> {
    /**
     * 输出函数，留给Lambda等重写
     *
     * @param arg1 输入
     * @param arg2 输入
     * @return 输出
     */
    OutputType function(InputType arg1, InputType arg2);
}
