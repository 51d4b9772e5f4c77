/*
 * Declares the seller backend's HTTP endpoints as Retrofit calls, implemented by
 * ApiClient.getClient. Each method returns a Call that sends nothing until it is executed or
 * enqueued, and a Call can run only once. The Gson converter parses each response into the named
 * model. Most calls take the token as the raw Authorization header value and send it unchanged, so
 * any prefix the server expects must already be in the string. Login, signup, password reset,
 * states and categories send no token.
 */
package com.zennera.network.retrofitAPi

import com.google.gson.JsonObject
import com.zennera.ui.EditProduct.response.GalleryListingRes
import com.zennera.ui.EditProduct.response.OptionResponse
import com.zennera.ui.EditProduct.response.VariationListResponse
import com.zennera.ui.EditProduct.response.Variation_detailResponse
import com.zennera.ui.EditProduct.response.getProductDetailMod
import com.zennera.ui.add_product.model.CategeoryModel
import com.zennera.ui.add_product.model.ImageResponse
import com.zennera.ui.add_product.model.dummyMod
import com.zennera.ui.home_ui.Response.dashboardmodel
import com.zennera.ui.home_ui.Response.logoutModel
import com.zennera.ui.loginsignup.LoginModel
import com.zennera.ui.loginsignup.model.Signupmodel
import com.zennera.ui.product_listing.model.CommonResponse
import com.zennera.ui.product_listing.model.productListModel
import com.zennera.ui.profile.profileModel
import com.zennera.ui.splash.model.states_model
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {

    @FormUrlEncoded
    @POST("sellers/login")
    fun getLogin(
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<LoginModel>


    /**
     * The Gson converter writes the JsonObject as the raw JSON body, and no token is sent.
     */
    @POST("sellers/create")
    fun createSeller(@Body jsonObject: JsonObject): Call<Signupmodel>

    /**
     * Gives the seller profile as profileModel, the same type updateUserInfo returns.
     */
    @GET("sellers/detail")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun getUserData(
        @Header("Authorization") auth: String
    ): Call<profileModel>

    /**
     * Sends the new password as a form field together with the token, and parses the reply as the
     * login model.
     */
    @FormUrlEncoded
    @POST("sellers/password")
    fun updatePassword(
        @Header("Authorization") auth: String,
        @Field("password") pass: String
    ): Call<LoginModel>


    /**
     * The page string goes into the query, so page "2" gives sellers/products?page=2.
     */
    @GET("sellers/products")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun getProductListing(
        @Header("Authorization") auth: String,
        @Query("page") page: String
    ): Call<productListModel>


    /**
     * Logout is a GET that carries only the token.
     */
    @GET("sellers/logout")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun logoutUser(
        @Header("Authorization") auth: String
    ): Call<logoutModel>


    /**
     * The product JsonObject is sent as the JSON body, and the reply is parsed into dummyMod.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("sellers/products/create")
    fun addProduct(
        @Header("Authorization") auth: String,
        @Body jsonObject: JsonObject
    ): Call<dummyMod>


    /**
     * Retrofit fills {id} from the id argument, so id "15" gives sellers/products/15;
     * deleteProduct uses the same URL with DELETE.
     */
    @GET("sellers/products/{id}")
    fun getDetailedProduct(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<getProductDetailMod>


    /**
     * Updates take the id in the path and the changed fields as a JSON body, and return the shared
     * CommonResponse.
     */
    @POST("sellers/products/update/{id}")
    fun updateInfo(
        @Header("Authorization") auth: String,
        @Path("id") id: String, @Body jsonObject: JsonObject
    ): Call<CommonResponse>


    /**
     * Same path as getDetailedProduct; only the HTTP method selects deletion.
     */
    @DELETE("sellers/products/{id}")
    fun deleteProduct(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<CommonResponse>


    /**
     * Reads the options for the id; addOption writes to the same path with POST.
     */
    @GET("sellers/products/options/{id}")
    fun getOptionData(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<OptionResponse>

    /**
     * The JSON body holds the option data, and the id is placed in the path.
     */
    @POST("sellers/products/options/{id}")
    fun addOption(
        @Header("Authorization") auth: String,
        @Path("id") id: String, @Body jsonObject: JsonObject
    ): Call<CommonResponse>


    //variations

    @GET("sellers/products/variations/{id}")
    fun getVariationListing(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<VariationListResponse>


    /**
     * Deletes by path id and returns CommonResponse, like the other delete calls.
     */
    @DELETE("seller/product/variation/delete/{id}")
    fun deleteVariation(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<CommonResponse>

    /**
     * Returns a single variation's details for the given path id.
     */
    @GET("sellers/product/variation/{id}")
    fun getVariationDetails(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<Variation_detailResponse>

    /**
     * Posts a JSON body to the same path that getVariationListing reads with GET.
     */
    @POST("sellers/products/variations/{id}")
    fun updateVariation(
        @Header("Authorization") auth: String,
        @Path("id") id: String, @Body jsonObject: JsonObject
    ): Call<CommonResponse>

    ///image api
    @Multipart
    @POST("sellers/products/image/upload")
    fun uploadSingleImage(
        @Part("image\"; filename=\"myfile.jpg\" ") file: RequestBody,
        @Header("Authorization") auth: String
    ): Call<ImageResponse>

    ///gallery api

    @Multipart
    @POST("sellers/products/gallery/upload/{id}")
    fun uploadGalleryImages(
        @Part("image\"; filename=\"myfile.jpg\"") file: RequestBody,
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<CommonResponse>


    /**
     * Lists the gallery images for the path id as GalleryListingRes.
     */
    @GET("sellers/products/gallery/{id}")
    fun getGalleryImages(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<GalleryListingRes>

    /**
     * Deletes one gallery entry by path id and returns CommonResponse.
     */
    @DELETE("sellers/products/gallery/delete/{id}")
    fun deleteGalleryImg(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Call<CommonResponse>

    /**
     * Sends only the email as a form field, with no token, and parses the reply as the login
     * model.
     */
    @FormUrlEncoded
    @POST("sellers/forgotPassword")
    fun forgotPass(
        @Field("email") email: String
    ): Call<LoginModel>



    //get dashdata
    @GET("sellers/dashboard")
    fun getDashboardData(
        @Header("Authorization") auth: String
    ): Call<dashboardmodel>

    //get States

    @GET("getStates")
    fun getListStates(): Call<states_model>


    //get Categories

    @GET("getCategories")
    fun getCategeoryList(): Call<CategeoryModel>

    /**
     * Sends profile changes as a JSON body and parses the reply as profileModel, like getUserData.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("sellers/update")
    fun updateUserInfo(
        @Header("Authorization") auth: String,
        @Body jsonObject: JsonObject
    ): Call<profileModel>


}
