package com.dranozo.messenger.api

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {

    // --- Скачивание файла на диск ---
    // Пишем во временный ".part" и переименовываем по завершении — так в кэше
    // не окажется полузаписанный файл.
    suspend fun downloadMedia(target: File, media: Media): File = withContext(Dispatchers.IO) {
        // A non-empty file is reused without a request. A zero-length file is downloaded again.
        if (target.isFile && target.length() > 0) return@withContext target
        // Checked before any network access.
        if (!Session.isTrustedUrl(media.absoluteUrl)) {
            throw ApiException("Недопустимый адрес файла")
        }
        target.parentFile?.mkdirs()
        // The ".part" file sits in the same directory so the rename below stays on one filesystem.
        val tmp = File(target.parentFile, target.name + ".part")
        val request = Request.Builder().url(media.absoluteUrl).get().build()
        Net.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("Не удалось скачать файл (${response.code})")
            val body = response.body ?: throw ApiException("Пустой ответ сервера")
            body.byteStream().use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
        }
        // File.renameTo may fail when the destination exists, so the old file is removed first.
        if (target.exists()) target.delete()
        // If the rename still fails, copy and then drop the temporary file.
        if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
        target
    }

    // --- Низкоуровневый вызов ---
    suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        // Only transport failures become "no connection". HTTP error statuses are handled below
        // with their code.
        val call = try {
            Net.client.newCall(request).execute()
        } catch (e: Exception) {
            throw ApiException("Нет связи с сервером")
        }
        call.use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(errorText(text, response.code), response.code)
            }
            text
        }
    }

    // --- Загрузка аватара: файл + данные кадрирования единым запросом ---
    suspend fun uploadAvatar(
        fileName: String,
        file: File,
        mime: String,
        crop: AvatarCrop
    ): User = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file.asRequestBody(mime.toMediaTypeOrNull()))
            .addFormDataPart("crop_x", crop.x.toString())
            .addFormDataPart("crop_y", crop.y.toString())
            .addFormDataPart("crop_zoom", crop.zoom.toString())
            .build()
        val request = Request.Builder().url(url("/api/me/avatar")).post(body).build()
        User.from(JSONObject(execute(request)))
    }

    // --- Загрузка медиа ---
    suspend fun uploadMedia(
        fileName: String,
        file: File,
        mime: String,
        kind: String,
        durationMs: Int = 0,
        width: Int = 0,
        height: Int = 0,
        waveform: List<Float> = emptyList()
    ): Media = withContext(Dispatchers.IO) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file.asRequestBody(mime.toMediaTypeOrNull()))
            .addFormDataPart("kind", kind)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("width", width.toString())
            .addFormDataPart("height", height.toString())
        // With no samples, the waveform part is left out entirely.
        if (waveform.isNotEmpty()) {
            val array = JSONArray()
            for (value in waveform) array.put(value.toDouble())
            builder.addFormDataPart("waveform", array.toString())
        }
        val request = Request.Builder().url(url("/api/media")).post(builder.build()).build()
        val json = JSONObject(execute(request))
        // A null from Media.from means the response had no usable media.
        Media.from(json) ?: throw ApiException("Сервер не принял файл")
    }
}
