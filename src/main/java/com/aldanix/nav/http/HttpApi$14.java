package com.aldanix.nav.http;

import com.google.gson.reflect.TypeToken;

/**
 * TypeToken 伪子类，用于泛型参数化和泛型擦除绕过，使运行期仍可获取泛型类型。
 */
class HttpApi$14 extends TypeToken<ApiResponse<Object>> {
}
