/*
 * Holds an ordered list of typed values that messages carry. Typed write methods append a Value
 * tagged with a one-letter type code, and at and size read the values back by position. Each Value
 * getter checks the tag before casting and throws IncorrectTypeException on a mismatch. Conversion
 * to and from bytes and to text is done by native code (serialize, parse, dump), and fromBytes
 * wraps parse so a failed parse yields null instead of a half-filled object.
 */
package com.qualerix.cxr;

import java.util.LinkedList;

/**
 *
 * Caps 是CXR-S SDK提供的数据控制类，CXR中的所有消息都可以通过Caps来传递
 *
 */
public class Caps {

    /**
     *
     * 具体Caps结构中的成员
     *
     */
    public static class Value {

        /**
         * Type tags stored in each Value. getInt accepts both 32-bit tags and getLong both 64-bit
         * tags, so signedness is carried only by the tag while the Java value is the same int or
         * long.
         */
        public static char TYPE_VOID = 'V';
        public static char TYPE_INT32 = 'i';
        public static char TYPE_UINT32 = 'u';
        public static char TYPE_INT64 = 'l';
        public static char TYPE_UINT64 = 'k';
        public static char TYPE_FLOAT = 'f';
        public static char TYPE_DOUBLE = 'd';
        public static char TYPE_STRING = 'S';
        public static char TYPE_BINARY = 'B';
        public static char TYPE_OBJECT = 'O';

        private char vType;
        private Object value;

        /**
         * Private, so Values are created only by the Caps write methods, which keep the tag and
         * the boxed class in step.
         */
        private Value(char type, Object value) {
            this.vType = type;
            this.value = value;
        }

        public char type() {
            return vType;
        }

        /**
         * Returns the stored object without any tag check; it is null for a void value.
         */
        public Object getValueNoType() {
            return value;
        }

        /**
         * A boolean written with write(boolean) is tagged UINT32 and reads back here as 1 or 0.
         */
        public int getInt() {
            if (vType != TYPE_INT32 && vType != TYPE_UINT32) {
                throw new IncorrectTypeException();
            }

            return (Integer)value;
        }

        public long getLong() {
            if (vType != TYPE_INT64 && vType != TYPE_UINT64) {
                throw new IncorrectTypeException();
            }

            return (Long)value;
        }

        public float getFloat() {
            if (vType != TYPE_FLOAT) {
                throw new IncorrectTypeException();
            }

            return (Float)value;
        }

        public double getDouble() {
            if (vType != TYPE_DOUBLE) {
                throw new IncorrectTypeException();
            }

            return (Double)value;
        }

        public String getString() {
            if (vType != TYPE_STRING) {
                throw new IncorrectTypeException();
            }

            return (String)value;
        }

        /**
         * The Binary shares the array that was written, not a copy.
         */
        public Binary getBinary() {
            if (vType != TYPE_BINARY) {
                throw new IncorrectTypeException();
            }

            return (Binary)value;
        }

        public Caps getObject() {
            if (vType != TYPE_OBJECT) {
                throw new IncorrectTypeException();
            }

            return (Caps)value;
        }
    }

    /**
     *
     * 二进制数据的结构
     *
     */
    public static class Binary {

        /**
         *
         * 二进制数据
         *
         */
        public byte[] data;

        /**
         *
         * 二进制数据偏移
         *
         */
        public int offset;

        /**
         *
         * 二进制数据长度
         *
         */
        public int length;

        /**
         * Stores the array reference and the range as given. Bounds are checked in Caps.write
         * before construction, not here.
         */
        public Binary(byte[] data, int off, int len) {
            this.data = data;
            offset = off;
            length = len;
        }
    }

    public static class IncorrectTypeException extends RuntimeException {

        public IncorrectTypeException() {
            super();
        }
    }

    private LinkedList<Value> values = new LinkedList<>();

    public Caps() {
    }

    /**
     *
     * 序列化Caps
     *
     * @return 序列化的二进制数据
     *
     */
    public native byte[] serialize();

    /**
     *
     * 反序列化Caps
     *
     * @param data 反序列化的二进制数据
     * @param offset 二进制数据偏移
     * @param length 二进制数据长度
     * @return 是否反序列化成功
     *
     */
    public native boolean parse(byte[] data, int offset, int length);

    /**
     *
     * 反序列化Caps
     *
     * @param data 反序列化的二进制数据
     * @return 是否反序列化成功
     *
     */
    public boolean parse(byte[] data) {
        // data must be non-null, since its length is read here.
        return parse(data, 0, data.length);
    }

    /**
     *
     * 从Caps的二进制构造一个Caps
     *
     * @param data 反序列化的二进制数据
     * @param offset 二进制数据偏移
     * @param length 二进制数据长度
     * @return Caps对象
     *
     */
    public static Caps fromBytes(byte[] data, int offset, int length) {
        Caps ret = new Caps();

        // Returns null on failure, so callers need not check a separate flag.
        if (ret.parse(data, offset, length)) {
            return ret;
        }

        return null;
    }

    /**
     *
     * 从Caps的二进制构造一个Caps
     *
     * @param data 反序列化的二进制数据
     * @return Caps对象
     *
     */
    public static Caps fromBytes(byte[] data) {
        return fromBytes(data, 0, data.length);
    }

    /**
     *
     * 写入一个Bool
     *
     */
    public void write(boolean v) {
        // Stored as UINT32 1 or 0; there is no boolean tag, so readers get it back with getInt.
        values.add(new Value(Value.TYPE_UINT32, new Integer(v ? 1 : 0)));
    }

    /**
     *
     * 写入一个Int32
     *
     */
    public void writeInt32(int v) {
        values.add(new Value(Value.TYPE_INT32, new Integer(v)));
    }

    /**
     *
     * 写入一个UInt32
     *
     */
    public void writeUInt32(int v) {
        values.add(new Value(Value.TYPE_UINT32, new Integer(v)));
    }

    /**
     *
     * 写入一个Int64
     *
     */
    public void writeInt64(long v) {
        values.add(new Value(Value.TYPE_INT64, new Long(v)));
    }

    /**
     *
     * 写入一个UInt64
     *
     */
    public void writeUInt64(long v) {
        values.add(new Value(Value.TYPE_UINT64, new Long(v)));
    }

    /**
     *
     * 写入一个Float
     *
     */
    public void writeFloat(float v) {
        values.add(new Value(Value.TYPE_FLOAT, new Float(v)));
    }

    /**
     *
     * 写入一个Double
     *
     */
    public void writeDouble(double v) {
        values.add(new Value(Value.TYPE_DOUBLE, new Double(v)));
    }

    /**
     *
     * 写入一个String
     *
     * @param v 字符串
     *
     */
    public void write(String v) {
        values.add(new Value(Value.TYPE_STRING, v));
    }

    /**
     *
     * 写入一个二进制数据
     *
     */
    public void write(byte[] v) {
        // A null array becomes a Binary with null data, offset 0 and length 0, which checkBounds
        // accepts.
        if (v == null) {
            write(null, 0, 0);
        } else {
            write(v, 0, v.length);
        }
    }

    /**
     *
     * 写入一个二进制数据
     *
     * @param data 二进制数据
     * @param offset 二进制数据的偏移
     * @param length 二进制数据的长度
     *
     */
    public void write(byte[] data, int offset, int length) {
        // A bad range is rejected when it is written rather than when it is serialized. Only a
        // reference to the array is kept, so changes made to it before serialize are seen.
        checkBounds(data, offset, length);
        values.add(new Value(Value.TYPE_BINARY, new Binary(data, offset, length)));
    }

    /**
     *
     * 写入一个Caps
     *
     */
    public void write(Caps v) {
        // A nested Caps is stored by reference, and a null one is stored as well.
        values.add(new Value(Value.TYPE_OBJECT, v));
    }

    /**
     *
     * 写入一个空对象
     *
     */
    public void writeVoid() {
        values.add(new Value(Value.TYPE_VOID, null));
    }

    /**
     *
     * 读取Caps的内容数量
     *
     */
    public int size() {
        return values.size();
    }

    /**
     *
     * 读取Caps指定位置的成员
     *
     */
    public Value at(int idx) {
        // Positions start at 0 in write order. An index out of range throws from LinkedList.get,
        // and each call walks the list.
        return values.get(idx);
    }

    /**
     *
     * 清除Caps内部缓存的数据
     *
     */
    public void clear() {
        // Clears only the Java-side list.
        values.clear();
    }

    /**
     *
     * 转换Caps为字符串
     *
     */
    @Override
    public String toString() {
        // The text comes from the native dump.
        return dump();
    }

    /**
     * For example, data of length 10 with offset 8 and length 3 ends at 11, which is more than 10,
     * so it throws. Offset 8 with length 2 ends at 10 and passes. Null data is allowed only with
     * offset 0 and length 0.
     */
    private void checkBounds(byte[] data, int offset, int length) {
        if (data == null) {
            if (offset != 0 || length != 0) {
                throw new IndexOutOfBoundsException();
            }
        } else {
            if (offset < 0 || length < 0 || (offset + length) > data.length) {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    private native String dump();
}
