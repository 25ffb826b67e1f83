/*
 * Loads the remote country list on the IO dispatcher and turns it into local country records. The
 * remote entries decide which ISO codes appear and in what order, while a caller-supplied JSON
 * array provides each code's area code and names. A network failure is passed through unchanged. A
 * mapping error on the primary JSON falls back to the fallback JSON, and an invalid-data failure
 * is returned only if neither maps.
 */
package com.zalvafen.androidexample.data.business.reference

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WMailReferenceRepository(
    private val service: WMailReferenceApiService,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : WMailReferenceGateway {
    override suspend fun loadCountries(
        countryJson: String,
        fallbackCountryJson: String?
    ): ApiResult<List<WMailCountry>> = withContext(ioDispatcher) {
        val result = NetworkExecutor.executeNonNull {
            service.getCountries()
        }
        // Failures return as they are, so network errors never reach JSON mapping.
        when (result) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> mapCountriesSafely(result.data, countryJson, fallbackCountryJson)
        }
    }

    // Tries the primary JSON first, then the fallback; reports the last error if none can be mapped.
    private fun mapCountriesSafely(
        remoteCountries: List<WMailRemoteCountry>,
        countryJson: String?,
        fallbackCountryJson: String?
    ): ApiResult<List<WMailCountry>> =
        listOfNotNull(countryJson, fallbackCountryJson).distinct().fold<String, Exception?>(null) { _, json ->
            try {
                // This non-local return ends the whole function on the first JSON that maps, so
                // the fold only ever carries the latest exception; with both JSONs null the list
                // is empty and the result is a Failure with an empty message and no cause.
                return ApiResult.Success(mapCountries(remoteCountries, json))
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as bad country data.
                throw error
            } catch (error: Exception) {
                error
            }
        }.let { error: Exception? ->
            ApiResult.Failure(
                code = CODE_INVALID_COUNTRY_DATA,
                message = error?.message.orEmpty(),
                cause = error
            )
        }

    private fun mapCountries(
        remoteCountries: List<WMailRemoteCountry>,
        countryJson: String
    ): List<WMailCountry> {
        val localCountries = parseCountries(countryJson)
        // Example: remote (jp,2),(US,1),(JP,1) becomes JP/2/0, US/1/1, JP/1/2, sorts to US, JP(1),
        // JP(2), and dedupes to US, JP; codes missing from the local map are dropped.
        return remoteCountries
            .mapIndexedNotNull { index, country ->
                val code = normalizeIsoCountryCode(country.countryCode) ?: return@mapIndexedNotNull null
                OrderedRemoteCountry(code, country.sortNo, index)
            }
            .sortedWith(compareBy<OrderedRemoteCountry> { it.sortNo }.thenBy { it.responseIndex })
            .distinctBy { it.isoCountryCode }
            .mapNotNull { localCountries[it.isoCountryCode] }
    }

    private fun parseCountries(countryJson: String): Map<String, WMailCountry> {
        // Malformed JSON throws here and is caught by mapCountriesSafely, which then tries the
        // fallback.
        val root = JsonParser.parseString(countryJson)
        // A non-array root is treated as a parse error, so it also triggers the fallback.
        if (!root.isJsonArray) throw JsonParseException("Local country JSON root must be an array")
        return buildMap {
            root.asJsonArray.forEach { element ->
                if (!element.isJsonObject) return@forEach
                val item = element.asJsonObject
                // An entry is kept only if all five fields are valid; any invalid one drops it.
                val code = normalizeIsoCountryCode(item.stringValue(FIELD_COUNTRY_CODE)) ?: return@forEach
                val areaCode = normalizeAreaCode(item.stringValue(FIELD_AREA_CODE)) ?: return@forEach
                val english = item.normalizedText(FIELD_ENGLISH_NAME) ?: return@forEach
                val simplified = item.normalizedText(FIELD_SIMPLIFIED_CHINESE_NAME) ?: return@forEach
                val traditional = item.normalizedText(FIELD_TRADITIONAL_CHINESE_NAME) ?: return@forEach
                // When a code repeats, the first valid entry is kept.
                if (!containsKey(code)) {
                    put(
                        code,
                        WMailCountry(
                            isoCountryCode = code,
                            areaCode = areaCode,
                            englishName = english,
                            simplifiedChineseName = simplified,
                            traditionalChineseName = traditional
                        )
                    )
                }
            }
        }
    }

    private fun JsonObject.stringValue(propertyName: String): String? {
        val element = get(propertyName) ?: return null
        // Numbers, booleans and JSON null give null, so a numeric area code is rejected.
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
    }

    private fun JsonObject.normalizedText(propertyName: String): String? =
        stringValue(propertyName)?.trim()?.takeIf(String::isNotEmpty)

    private fun normalizeIsoCountryCode(countryCode: String?): String? {
        val value = countryCode?.trim()?.uppercase(Locale.ROOT) ?: return null
        // Example: " us " becomes "US", while "USA" or "U1" give null.
        return value.takeIf { it.length == ISO_COUNTRY_CODE_LENGTH && it.all { char -> char in 'A'..'Z' } }
    }

    private fun normalizeAreaCode(areaCode: String?): String? {
        // Example: "+86" becomes "86"; "+" leaves an empty string and is rejected.
        val value = areaCode?.trim()?.removePrefix("+") ?: return null
        return value.takeIf { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }
    }

    companion object {
        private const val FIELD_COUNTRY_CODE = "countryCode"
        private const val FIELD_AREA_CODE = "code"
        private const val FIELD_ENGLISH_NAME = "en"
        private const val FIELD_SIMPLIFIED_CHINESE_NAME = "cn"
        private const val FIELD_TRADITIONAL_CHINESE_NAME = "tc"
        private const val ISO_COUNTRY_CODE_LENGTH = 2
        const val CODE_INVALID_COUNTRY_DATA = -2101
    }
}
