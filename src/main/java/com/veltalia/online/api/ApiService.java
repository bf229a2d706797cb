package com.veltalia.online.api;

import io.reactivex.Observable;

import com.veltalia.online.ui.model.ApiResponse;
import com.veltalia.online.ui.model.ContractResp;
import com.veltalia.online.ui.model.InfoDetailsDAO;
import com.veltalia.online.ui.model.InfoRemindDAO;
import com.veltalia.online.ui.model.InfoResp;
import com.veltalia.online.ui.model.LinkedAddressResp;
import com.veltalia.online.ui.model.LoanDetailDAO;
import com.veltalia.online.ui.model.LoanItemDAO;
import com.veltalia.online.ui.model.LoginDAO;
import com.veltalia.online.ui.model.MessageCountDAO;
import com.veltalia.online.ui.model.MonthlyRepaymentDAO;
import com.veltalia.online.ui.model.PayBackResp;
import com.veltalia.online.ui.model.PermissionResp;
import com.veltalia.online.ui.model.RepayResp;

import okhttp3.RequestBody;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 网络接口
 */
public interface ApiService {
    /**
     * 登录
     *
     * @param phone    手机号
     * @param password 密码
     * @return LoginDAO
     */
    @retrofit2.http.FormUrlEncoded
    @POST("api/v1/authentication")
    Observable<LoginDAO> login(@Field("cellphone") String phone, @Field("password") String password);

    /**
     * 重置密码
     *
     * @param newPassword      新密码
     * @param cellphone        手机号
     * @param verificationCode 验证码
     * @return LoginDAO
     */
    @retrofit2.http.FormUrlEncoded
    @PUT("api/v1/authentication")
    Observable<LoginDAO> resetPassword(@Field("newPassword") String newPassword, @Field("cellphone") String cellphone, @Field("verificationCode") String verificationCode);

    /**
     * 注册
     * <p>
     * bossCellphone 老板电话
     * verificationCode 验证码
     * cellphone 手机号
     * password 密码
     *
     * @return LoginDAO
     */
    @retrofit2.http.FormUrlEncoded
    @POST("api/v1/authentication/register")
    Observable<LoginDAO> register(
            @Field("bossCellphone") String bossCellphone,
            @Field("verificationCode") String verificationCode,
            @Field("cellphone") String cellphone,
            @Field("password") String password);

    /**
     * 请求验证码
     *
     * @return ApiResponse
     */
    @retrofit2.http.FormUrlEncoded
    @POST("api/v1/verification_code")
    Observable<ApiResponse> requestVerificationCode(
            @Field("cellphone") String cellphone);

    /**
     * 获取个人中心信息
     *
     * @return InfoResp
     */
    @retrofit2.http.FormUrlEncoded
    @POST("api/v1/salesmen/{salesmanId}/center")
    Observable<InfoResp> getCenterInfo(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Field("countType") String countType);

    /**
     * 提交问题
     *
     * @return ApiResponse
     */
    @POST("api/v1/salesmen/{salesmanId}/questions")
    Observable<ApiResponse> postQuestion(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @retrofit2.http.Body RequestBody body);

    /**
     * 获取业务员获到消息提醒列表
     *
     * @param telphone     电话号码
     * @param token        token
     * @param salesmanId   业务员的ID
     * @param page 当前的页数
     * @param per    每页的条目数
     * @return InfoRemindDAO DAO对象
     */
    @GET("api/v1/salesmen/{salesmanId}/messages")
    Observable<InfoRemindDAO> getMessages(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Query("page") String page,
            @Query("per") String per);

    /**
     * 获取业务员获到消息提醒某条通知信息
     *
     * @param telphone   电话号码
     * @param token      token
     * @param salesmanId 业务员的ID
     * @param messageId  通知消息的ID
     * @return InfoDetailsDAO 某条通知的详细信息
     */
    @GET("api/v1/salesmen/{salesmanId}/messages/{messageId}")
    Observable<InfoDetailsDAO> getMessageDetails(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Path("messageId") String messageId);

    /**
     * 获取业务员获到消息提醒数目
     *
     * @param salesmanId 业务员ID
     * @param telphone   电话号码
     * @param token      token
     * @return MessageCountDAO 消息提醒条目信息
     */
    @GET("api/v1/salesmen/{salesmanId}/messages/counts")
    Observable<MessageCountDAO> getMessageCounts(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token);

    /**
     * 获取装修贷款月还款额数值
     *
     * @param telphone   电话号码
     * @param token      token
     * @param salesmanId 业务员ID
     * @return MonthlyRepaymentDAO   月还款测算数值DAO类
     */
    @GET("decoration/api/v1/salesmen/{salesmanId}/repayment")
    Observable<MonthlyRepaymentDAO> getDecorationRepayment(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Query("feePayer") String feePayer,
            @Query("amount") String amount,
            @Query("period") String period,
            @Query("payment") String payment);

    /**
     * 获取租赁贷款月还款额数值
     */
    @GET("renting/api/v1/salesmen/{salesmanId}/repayment")
    Observable<MonthlyRepaymentDAO> getRentingRepayment(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Query("feePayer") String feePayer,
            @Query("amount") String amount,
            @Query("period") String period,
            @Query("payment") String payment,
            @Query("leaseMonth") int leaseMonth,
            @Query("leaseDate") int leaseDate,
            @Query("balancePayment") String balancePayment);

    /**
     * 生成申请贷款单
     */
    @POST("decoration/api/v1/salesmen/{salesmanId}/loans")
    Observable<LoanDetailDAO> createDecorationLoan(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @retrofit2.http.Body RequestBody body);

    /**
     * 生成申请贷款单
     */
    @POST("renting/api/v1/salesmen/{salesmanId}/loans")
    Observable<LoanDetailDAO> createRentingLoan(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @retrofit2.http.Body RequestBody body);

    /**
     * 获取租赁贷款单详情
     */
    @GET("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> getRentingLoan(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId);

    /**
     * 获取装修贷款单详情
     */
    @GET("decoration/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> getDecorationLoan(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId);

    /**
     * 获取装修贷款单
     */
    @GET("decoration/api/v2/salesmen/{salesmanId}/loans")
    Observable<LoanItemDAO> getDecorationLoanList(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("type") String type,
            @Query("page") String pageNum,
            @Query("per") String per);

    /**
     * 获取租赁贷款单
     */
    @GET("renting/api/v2/salesmen/{salesmanId}/loans")
    Observable<LoanItemDAO> getRentingLoans(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("type") String type,
            @Query("page") String pageNum,
            @Query("per") String per);

    /**
     * 根据地址获取关联地址信息
     */
    @GET("renting/api/v1/salesmen/{salesmanId}/contract")
    Observable<LinkedAddressResp> getLinkedAddress(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("address") String address);

    /**
     * 获取装修申请贷款单
     */
    @GET("decoration/api/v1/salesmen/{salesmanId}/loans/loanList")
    Observable<LoanItemDAO> searchDecorationLoans(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Query("str") String str,
            @Query("page") String pageNum,
            @Query("per") String per);

    /**
     * 获取租赁申请贷款单
     */
    @GET("renting/api/v1/salesmen/{salesmanId}/loans/loanList")
    Observable<LoanItemDAO> searchRentingLoans(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Query("str") String str,
            @Query("page") String pageNum,
            @Query("per") String per);

    /**
     * 更新装修贷款基本信息
     */
    @PATCH("decoration/api/v2/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> patchDecorationLoan(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @retrofit2.http.Body RequestBody body);

    /**
     * 更新装修贷款基本信息
     */
    @PATCH("decoration/api/v2/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> patchDecorationLoanByPath(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("path") String path);

    /**
     * 更新租赁贷款基本信息
     */
    @PATCH("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> patchRentingLoan(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @retrofit2.http.Body RequestBody body);

    /**
     * 更新租赁贷款基本信息
     */
    @PATCH("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> patchRentingLeaseInfo(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("leaseInfo") String leaseInfo,
            @Query("leaseAddress") String leaseAddress,
            @Query("leaseArea") String leaseArea,
            @Query("leaseRent") String leaseRent,
            @Query("leaseStamp") String leaseStamp
    );

    /**
     * 更新租赁贷款基本信息
     */
    @PATCH("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> patchRentingAgencyInfo(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("agencyInfo") String agencyInfo,
            @Query("agencyAddress") String agencyAddress,
            @Query("agencyDate") String agencyDate,
            @Query("agencyRent") String agencyRent,
            @Query("agencyStamp") String agencyStamp,
            @Query("agencyReplenish") String agencyReplenish,
            @Query("agencySupply") String agencySupply
    );


    /**
     * 删除贷款单
     */
    @DELETE("decoration/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    Observable<ApiResponse> deleteDecorationLoan(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId);

    /**
     * 更新装修贷款基本信息
     */
    @PATCH("decoration/api/v2/salesmen/{salesmanId}/loans/{loanId}")
    Observable<LoanDetailDAO> patchDecorationDeposit(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Query("decorateDeposit") String decorateDeposit);

    /**
     * 上传租赁贷款附件
     */
    @retrofit2.http.FormUrlEncoded
    @POST("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}/upLoadAttach")
    Observable<LoanDetailDAO> uploadRentingAttach(
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId,
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Field("identityHold") String identityHold
    );

    /**
     * 查看待还款
     */
    @GET("decoration/api/v1/salesmen/{salesmanId}/loans/payBack")
    Observable<PayBackResp> getPayBack(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token
    );

    /**
     * 获取装修贷款还款记录
     */
    @GET("decoration/api/v1/salesmen/{salesmanId}/loans/{loanId}/loanRepayHistory")
    Observable<RepayResp> getDecorationRepayHistory(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId
    );

    /**
     * 获取租赁贷款还款记录
     */
    @GET("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}/loanRepayHistory")
    Observable<RepayResp> getRentingRepayHistory(
            @Header("telphone") String telphone,
            @Header("token") String token,
            @Path("salesmanId") String salesmanId,
            @Path("loanId") String loanId
    );

    /**
     * 获取合同信息
     */
    @GET("api/v2/salesmen/{salesmanId}/loans/state")
    Observable<ContractResp> getContractState(
            @Path("salesmanId") String salesmanId,
            @Header("telphone") String telphone,
            @Header("token") String token
    );

    /**
     * 获取权限控制信息
     */
    @GET("renting/api/v1/salesmen/{salesmanId}/loans/config")
    Observable<PermissionResp> getPermissions(
            @Path("salesmanId") String salesmanId,
            @Header("token") String token
    );
}
