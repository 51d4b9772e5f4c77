// Stand-in for the shop's REST API, which can't be had here: a small HTTP server on a loopback
// port that serves every call of ApiInterface.kt and keeps sellers, tokens, products, options,
// variations, images and carts in memory. States and categories come from stubs/shop_data.json.
package com.zennera.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class ShopServer(dataFile: File = File("stubs/shop_data.json")) {

    class Seller(
        val id: String, var first_name: String, var last_name: String, val email: String,
        var telephone: String, var password: String, val shop: JsonObject
    )

    class Product(val id: String, val seller: Seller, var fields: JsonObject, var categories: List<String>)

    class Variation(val id: String, val productId: String, var fields: JsonObject)

    class Image(val bytes: ByteArray, val type: String)

    class GalleryImage(val id: String, val productId: String, val image: String)

    class CartLine(val seller: Seller, val product: Product, val quantity: Int)

    private class ApiError(val status: Int, message: String) : Exception(message)

    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    val states: List<String> = data.getAsJsonArray("states").map { it.asString }
    val categories: Map<String, String> =
        data.getAsJsonArray("categories").map { it.asJsonObject }
            .associate { it.get("id").asString to it.get("path").asString }

    val sellers = mutableListOf<Seller>()
    val tokens = mutableMapOf<String, Seller>()
    val products = linkedMapOf<String, Product>()
    val options = mutableMapOf<String, LinkedHashMap<String, List<String>>>()
    val variations = linkedMapOf<String, Variation>()
    val images = mutableMapOf<String, Image>()
    val gallery = linkedMapOf<String, GalleryImage>()
    val carts = mutableListOf<CartLine>()
    val favourites = mutableMapOf<Seller, Int>()
    private var nextId = 1

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val basePath = "/api/v1/"
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$basePath"

    init {
        server.createContext(basePath) { exchange -> handle(exchange) }
    }

    fun start(): ShopServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** A cart line of a customer for one of the seller's products; the app has no call for it. */
    fun addCartLine(productId: String, quantity: Int) {
        val product = products[productId] ?: throw IllegalArgumentException("no product $productId")
        carts.add(CartLine(product.seller, product, quantity))
    }

    /** A customer marks the seller's shop as a favourite; the app has no call for it. */
    fun addFavourite(email: String) {
        val seller = sellers.first { it.email == email }
        favourites[seller] = (favourites[seller] ?: 0) + 1
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var body: JsonObject
        try {
            val path = exchange.requestURI.rawPath.removePrefix(basePath)
            if (exchange.requestMethod == "GET" && path.startsWith("uploads/")) {
                serveImage(exchange, path.removePrefix("uploads/"))
                return
            }
            body = route(exchange, exchange.requestMethod, path.split("/"))
        } catch (e: ApiError) {
            status = e.status
            body = JsonObject().apply { addProperty("message", e.message) }
        } catch (e: Exception) {
            status = 500
            body = JsonObject().apply { addProperty("message", "Server error: $e") }
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serveImage(exchange: HttpExchange, name: String) {
        val image = images[name]
        if (image == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        exchange.responseHeaders.add("Content-Type", image.type)
        exchange.sendResponseHeaders(200, image.bytes.size.toLong())
        exchange.responseBody.use { it.write(image.bytes) }
    }

    private fun route(exchange: HttpExchange, method: String, p: List<String>): JsonObject {
        // ids are numbers, so a numeric last segment is the {id} of the path
        val key = "$method ${p.mapIndexed { i, s -> if (i == p.size - 1 && s.all(Char::isDigit)) "{id}" else s }.joinToString("/")}"
        return when (key) {
            "GET getStates" -> ok("States", JsonArray().apply { states.forEach { add(it) } })
            "GET getCategories" -> ok("Categories", JsonArray().apply {
                categories.forEach { (id, path) ->
                    add(JsonObject().apply { addProperty("id", id); addProperty("path", path); addProperty("isSelected", false) })
                }
            })
            "POST sellers/login" -> login(form(exchange))
            "POST sellers/create" -> createSeller(json(exchange))
            "POST sellers/forgotPassword" -> forgotPassword(form(exchange))
            "GET sellers/detail" -> ok("Profile", profile(seller(exchange)))
            "POST sellers/update" -> updateProfile(seller(exchange), json(exchange))
            "POST sellers/password" -> changePassword(exchange, seller(exchange), form(exchange)["password"])
            "GET sellers/logout" -> logout(exchange)
            "GET sellers/dashboard" -> dashboard(seller(exchange))
            "GET sellers/products" -> productList(seller(exchange))
            "POST sellers/products/create" -> createProduct(seller(exchange), json(exchange))
            "GET sellers/products/{id}" -> productDetail(product(exchange, p[2]))
            "POST sellers/products/update/{id}" -> updateProduct(product(exchange, p[3]), json(exchange))
            "DELETE sellers/products/{id}" -> deleteProduct(product(exchange, p[2]))
            "GET sellers/products/options/{id}" -> productOptions(product(exchange, p[3]))
            "POST sellers/products/options/{id}" -> saveOptions(product(exchange, p[3]), json(exchange))
            "GET sellers/products/variations/{id}" -> variationList(product(exchange, p[3]))
            "POST sellers/products/variations/{id}" -> saveVariation(product(exchange, p[3]), json(exchange))
            "GET sellers/product/variation/{id}" -> variationDetail(variation(exchange, p[3]))
            "DELETE seller/product/variation/delete/{id}" -> deleteVariation(variation(exchange, p[4]))
            "POST sellers/products/image/upload" -> uploadImage(exchange)
            "POST sellers/products/gallery/upload/{id}" -> uploadGallery(exchange, product(exchange, p[4]))
            "GET sellers/products/gallery/{id}" -> galleryList(product(exchange, p[3]))
            "DELETE sellers/products/gallery/delete/{id}" -> deleteGallery(exchange, p[4])
            else -> throw ApiError(404, "No such call: $method ${p.joinToString("/")}")
        }
    }

    private fun ok(message: String, result: JsonElement?) = JsonObject().apply {
        addProperty("success", "1")
        addProperty("message", message)
        if (result != null) add("result", result)
    }

    private fun done(message: String) = ok(message, null)

    private fun text(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun json(exchange: HttpExchange): JsonObject = try {
        JsonParser().parse(text(exchange)).asJsonObject
    } catch (e: Exception) {
        throw ApiError(400, "The body is not a JSON object")
    }

    private fun decode(pairs: String?): Map<String, String> = (pairs ?: "").split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun form(exchange: HttpExchange) = decode(text(exchange))

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }?.trim() ?: ""

    private fun required(body: JsonObject, name: String, label: String): String =
        body.str(name).ifEmpty { throw ApiError(422, "Please enter $label") }

    private fun newId() = (nextId++).toString()

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    // ---------------------------------------------------------------- sellers

    private fun seller(exchange: HttpExchange): Seller {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: throw ApiError(401, "Unauthenticated")
        return tokens[header.removePrefix("Bearer ").trim()] ?: throw ApiError(401, "Unauthenticated")
    }

    private fun login(form: Map<String, String>): JsonObject {
        val seller = sellers.firstOrNull { it.email.equals(form["email"]?.trim(), true) && it.password == form["password"] }
            ?: throw ApiError(401, "Invalid email or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = seller
        return ok("Logged in successfully", JsonObject().apply { addProperty("token", token) })
    }

    fun createSeller(body: JsonObject): JsonObject {
        val email = required(body, "email", "your email")
        if (sellers.any { it.email.equals(email, true) }) throw ApiError(422, "The email has already been taken")
        val password = required(body, "password", "a password")
        if (password.length < 8) throw ApiError(422, "The password must be at least 8 characters")
        val shopBody = body.getAsJsonObject("shop") ?: throw ApiError(422, "Please enter your shop details")
        val shop = JsonObject().apply {
            addProperty("id", newId())
            for (field in listOf("name", "address", "city", "state", "tehsil", "district", "zip")) {
                addProperty(field, shopBody.str(field))
            }
        }
        if (shop.str("state") !in states) throw ApiError(422, "Please choose your state")
        val seller = Seller(
            newId(), required(body, "first_name", "your first name"), required(body, "last_name", "your last name"),
            email, body.str("telephone"), password, shop
        )
        sellers.add(seller)
        return ok("Account created successfully", JsonObject().apply { addProperty("first_name", seller.first_name) })
    }

    private fun forgotPassword(form: Map<String, String>): JsonObject {
        val email = form["email"]?.trim() ?: ""
        sellers.firstOrNull { it.email.equals(email, true) } ?: throw ApiError(404, "We can't find a seller with that email")
        return ok("We have emailed your password reset link to $email", JsonObject())
    }

    private fun profile(seller: Seller) = JsonObject().apply {
        addProperty("id", seller.id)
        addProperty("first_name", seller.first_name)
        addProperty("last_name", seller.last_name)
        addProperty("email", seller.email)
        addProperty("telephone", seller.telephone)
        add("shop", seller.shop)
    }

    private fun updateProfile(seller: Seller, body: JsonObject): JsonObject {
        seller.first_name = required(body, "first_name", "your first name")
        seller.last_name = required(body, "last_name", "your last name")
        seller.telephone = body.str("telephone")
        val shopBody = body.getAsJsonObject("shop") ?: JsonObject()
        for (field in listOf("name", "address", "city", "state", "tehsil", "district", "zip")) {
            if (shopBody.has(field)) seller.shop.addProperty(field, shopBody.str(field))
        }
        return ok("Profile updated successfully", profile(seller))
    }

    private fun changePassword(exchange: HttpExchange, seller: Seller, password: String?): JsonObject {
        if (password == null || password.length < 8) throw ApiError(422, "The password must be at least 8 characters")
        seller.password = password
        val token = exchange.requestHeaders.getFirst("Authorization").removePrefix("Bearer ").trim()
        return ok("Password updated successfully", JsonObject().apply { addProperty("token", token) })
    }

    private fun logout(exchange: HttpExchange): JsonObject {
        seller(exchange)
        tokens.remove(exchange.requestHeaders.getFirst("Authorization").removePrefix("Bearer ").trim())
        return ok("Logged out successfully", com.google.gson.JsonPrimitive(""))
    }

    private fun dashboard(seller: Seller): JsonObject {
        val lines = carts.filter { it.seller == seller }
        val total = lines.sumOf { it.quantity * (price(it.product)) }
        return ok("Dashboard", JsonObject().apply {
            addProperty("product_count", products.values.count { it.seller == seller }.toString())
            addProperty("cart_products", lines.sumOf { it.quantity }.toString())
            addProperty("shop_fav_count", (favourites[seller] ?: 0).toString())
            addProperty("cart_total_amount", String.format("%.2f", total))
            add("latest_cart_items", JsonArray().apply {
                lines.reversed().take(5).forEach {
                    add("${it.product.fields.str("name")} x ${it.quantity} = ${String.format("%.2f", it.quantity * price(it.product))}")
                }
            })
        })
    }

    // ---------------------------------------------------------------- products

    private fun price(product: Product): Double {
        val sale = product.fields.str("sale_price").toDoubleOrNull() ?: 0.0
        return if (sale > 0) sale else product.fields.str("price").toDoubleOrNull() ?: 0.0
    }

    private fun product(exchange: HttpExchange, id: String): Product {
        val seller = seller(exchange)
        return products[id]?.takeIf { it.seller == seller } ?: throw ApiError(404, "Product not found")
    }

    private fun money(value: String, label: String): String {
        if (value.isEmpty()) return "0.00"
        val number = value.toDoubleOrNull() ?: throw ApiError(422, "The $label must be a number")
        return String.format("%.2f", number)
    }

    private fun productFields(body: JsonObject, old: JsonObject?): Pair<JsonObject, List<String>> {
        val name = required(body, "name", "product name (min 2 characters)")
        if (name.length < 2) throw ApiError(422, "Please enter product name (min 2 characters)")
        val quantity = required(body, "quantity", "quantity")
        if (quantity.toIntOrNull() == null) throw ApiError(422, "The quantity must be a whole number")
        val image = body.str("image").ifEmpty { old?.str("image") ?: "" }
        if (image.isNotEmpty() && image !in images) throw ApiError(422, "The image has not been uploaded")
        val categoryIds = body.str("product_category").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        categoryIds.firstOrNull { it !in categories }?.let { throw ApiError(422, "Unknown category $it") }
        return JsonObject().apply {
            addProperty("name", name)
            addProperty("description", body.str("description"))
            addProperty("sku", body.str("sku"))
            addProperty("price", money(required(body, "price", "price"), "price"))
            addProperty("sale_price", money(body.str("sale_price"), "sale price"))
            addProperty("quantity", quantity)
            addProperty("image", image)
            addProperty("status", "1")
            addProperty("updated_at", now())
        } to categoryIds
    }

    private fun imageUrl(name: String) = if (name.isEmpty()) "" else "${baseUrl}uploads/$name"

    private fun createProduct(seller: Seller, body: JsonObject): JsonObject {
        val (fields, categoryIds) = productFields(body, null)
        val product = Product(newId(), seller, fields, categoryIds)
        products[product.id] = product
        return ok("Product created successfully", fields.deepCopy().apply {
            addProperty("shop_id", seller.shop.str("id"))
            addProperty("id", product.id)
        })
    }

    private fun listed(product: Product) = product.fields.deepCopy().apply {
        addProperty("id", product.id)
        addProperty("shop_id", product.seller.shop.str("id"))
        addProperty("image", imageUrl(product.fields.str("image")))
    }

    private fun productList(seller: Seller) = ok("Products", JsonObject().apply {
        addProperty("current_page", "1")
        add("data", JsonArray().apply { products.values.filter { it.seller == seller }.reversed().forEach { add(listed(it)) } })
    })

    private fun productDetail(product: Product) = ok("Product", listed(product).apply {
        addProperty("default_categories", product.categories.joinToString(",") { categories.getValue(it) })
        add("product_categories", JsonArray().apply {
            categories.forEach { (id, path) ->
                add(JsonObject().apply {
                    addProperty("id", id)
                    addProperty("path", path)
                    addProperty("selected", id in product.categories)
                })
            }
        })
    })

    private fun updateProduct(product: Product, body: JsonObject): JsonObject {
        val (fields, categoryIds) = productFields(body, product.fields)
        product.fields = fields
        product.categories = categoryIds
        return done("Product updated successfully")
    }

    private fun deleteProduct(product: Product): JsonObject {
        products.remove(product.id)
        options.remove(product.id)
        variations.values.removeIf { it.productId == product.id }
        gallery.values.removeIf { it.productId == product.id }
        carts.removeIf { it.product == product }
        return done("Product deleted successfully")
    }

    // ---------------------------------------------------------------- options and variations

    private fun optionJson(productId: String) = JsonObject().apply {
        options[productId]?.forEach { (name, values) -> add(name, JsonArray().apply { values.forEach { add(it) } }) }
    }

    private fun productOptions(product: Product): JsonObject {
        // a product with no options has no result to read, so it is not "1"
        if (options[product.id].isNullOrEmpty()) {
            return JsonObject().apply { addProperty("success", "0"); addProperty("message", "No options found") }
        }
        return ok("Options", optionJson(product.id))
    }

    private fun saveOptions(product: Product, body: JsonObject): JsonObject {
        val rows = body.getAsJsonArray("product_option") ?: throw ApiError(422, "Please add options")
        val saved = LinkedHashMap<String, List<String>>()
        // the app puts each row into org.json as a Gson object, which org.json writes as a string
        for (row in rows.map { if (it.isJsonPrimitive) JsonParser().parse(it.asString).asJsonObject else it.asJsonObject }) {
            val name = row.str("name")
            val values = row.str("value").split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            if (name.isEmpty()) continue
            if (values.isEmpty()) throw ApiError(422, "Please enter values for $name")
            saved[name] = values
        }
        options[product.id] = saved
        return done("Options saved successfully")
    }

    private fun variation(exchange: HttpExchange, id: String): Variation {
        val variation = variations[id] ?: throw ApiError(404, "Variation not found")
        product(exchange, variation.productId)
        return variation
    }

    private fun variationList(product: Product) = ok("Variations", JsonArray().apply {
        variations.values.filter { it.productId == product.id }.forEach {
            add(JsonObject().apply {
                addProperty("id", it.id)
                addProperty("price", it.fields.str("price"))
                add("variant", it.fields.getAsJsonObject("variant"))
            })
        }
    })

    private fun saveVariation(product: Product, body: JsonObject): JsonObject {
        val productOptions = options[product.id]
        if (productOptions.isNullOrEmpty()) throw ApiError(422, "Please add options first")
        val variant = body.getAsJsonObject("variant") ?: JsonObject()
        for ((name, values) in productOptions) {
            if (variant.str(name) !in values) throw ApiError(422, "Please choose a $name")
        }
        val fields = JsonObject().apply {
            addProperty("sku", body.str("sku"))
            addProperty("price", money(required(body, "price", "price"), "price"))
            val quantity = required(body, "quantity", "quantity")
            if (quantity.toIntOrNull() == null) throw ApiError(422, "The quantity must be a whole number")
            addProperty("quantity", quantity)
            add("variant", JsonObject().apply { productOptions.keys.forEach { addProperty(it, variant.str(it)) } })
        }
        val id = body.str("id")
        if (id.isNotEmpty()) {
            val old = variations[id]?.takeIf { it.productId == product.id } ?: throw ApiError(404, "Variation not found")
            old.fields = fields
            return done("Variation updated successfully")
        }
        val created = Variation(newId(), product.id, fields)
        variations[created.id] = created
        return done("Variation added successfully")
    }

    private fun variationDetail(variation: Variation) = ok("Variation", JsonObject().apply {
        add("options", optionJson(variation.productId))
        add("variation", variation.fields.deepCopy().apply {
            addProperty("id", variation.id)
            addProperty("product_id", variation.productId)
        })
    })

    private fun deleteVariation(variation: Variation): JsonObject {
        variations.remove(variation.id)
        return done("Variation deleted successfully")
    }

    // ---------------------------------------------------------------- images

    private fun upload(exchange: HttpExchange): String {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (!type.startsWith("multipart/") || boundary.isEmpty()) throw ApiError(400, "Expected a multipart body")
        val body = exchange.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            if (!headers.contains("name=\"image\"")) continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (content.isEmpty()) throw ApiError(422, "Please choose an image")
            val partType = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
            if (partType == null || !partType.startsWith("image/")) throw ApiError(422, "The file must be an image")
            val name = "${UUID.randomUUID()}.${partType.substringAfter("/")}"
            images[name] = Image(content, partType)
            return name
        }
        throw ApiError(422, "Please choose an image")
    }

    private fun uploadImage(exchange: HttpExchange): JsonObject {
        seller(exchange)
        val name = upload(exchange)
        return ok("Image uploaded successfully", JsonObject().apply {
            addProperty("image", name)
            addProperty("image_url", imageUrl(name))
        })
    }

    private fun uploadGallery(exchange: HttpExchange, product: Product): JsonObject {
        val image = GalleryImage(newId(), product.id, upload(exchange))
        gallery[image.id] = image
        return done("Gallery image uploaded successfully")
    }

    private fun galleryList(product: Product) = ok("Gallery", JsonArray().apply {
        gallery.values.filter { it.productId == product.id }.forEach {
            add(JsonObject().apply {
                addProperty("id", it.id)
                addProperty("product_id", it.productId)
                addProperty("image", imageUrl(it.image))
            })
        }
    })

    private fun deleteGallery(exchange: HttpExchange, id: String): JsonObject {
        val image = gallery[id] ?: throw ApiError(404, "Image not found")
        product(exchange, image.productId)
        gallery.remove(id)
        return done("Image deleted successfully")
    }
}
