package com.veltalia.online.api;

import b.a.e_2;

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

import d.ac;

import f.c.b_2;
import f.c.c_2;
import f.c.f_2;
import f.c.i;
import f.c.n;
import f.c.o;
import f.c.p;
import f.c.s;
import f.c.t;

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
    @f.c.e_2
    @o("api/v1/authentication")
    e_2<LoginDAO> login(@c_2("cellphone") String phone, @c_2("password") String password);

    /**
     * 重置密码
     *
     * @param newPassword      新密码
     * @param cellphone        手机号
     * @param verificationCode 验证码
     * @return LoginDAO
     */
    @p("api/v1/authentication")
    e_2<LoginDAO> resetPassword(@t("newPassword") String newPassword, @t("cellphone") String cellphone, @t("verificationCode") String verificationCode);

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
    @f.c.e_2
    @o("api/v1/authentication/register")
    e_2<LoginDAO> register(
            @c_2("bossCellphone") String bossCellphone,
            @c_2("verificationCode") String verificationCode,
            @c_2("cellphone") String cellphone,
            @c_2("password") String password);

    /**
     * 请求验证码
     *
     * @return ApiResponse
     */
    @f.c.e_2
    @o("api/v1/verification_code")
    e_2<ApiResponse> requestVerificationCode(
            @c_2("cellphone") String cellphone);

    /**
     * 获取个人中心信息
     *
     * @return InfoResp
     */
    @f.c.e_2
    @o("api/v1/salesmen/{salesmanId}/center")
    e_2<InfoResp> getCenterInfo(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @c_2("countType") String countType);

    /**
     * 提交问题
     *
     * @return ApiResponse
     */
    @o("api/v1/salesmen/{salesmanId}/questions")
    e_2<ApiResponse> postQuestion(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @f.c.a_2 ac body);

    /**
     * 获取业务员获到消息提醒列表
     *
     * @param telphone     电话号码
     * @param token        token
     * @param salesmanId   业务员的ID
     * @param mCurrentPage 当前的页数
     * @param mPerValue    每页的条目数
     * @return InfoRemindDAO DAO对象
     */
    @f_2("api/v1/salesmen/{salesmanId}/messages")
    e_2<InfoRemindDAO> getMessages(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @t("page") String mCurrentPage,
            @t("per") String mPerValue);

    /**
     * 获取业务员获到消息提醒某条通知信息
     *
     * @param telphone   电话号码
     * @param token      token
     * @param salesmanId 业务员的ID
     * @param messageId  通知消息的ID
     * @return InfoDetailsDAO 某条通知的详细信息
     */
    @f_2("api/v1/salesmen/{salesmanId}/messages/{messageId}")
    e_2<InfoDetailsDAO> getMessageDetails(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @s("messageId") String messageId);

    /**
     * 获取业务员获到消息提醒数目
     *
     * @param salesmanId 业务员ID
     * @param telphone   电话号码
     * @param token      token
     * @return MessageCountDAO 消息提醒条目信息
     */
    @f_2("api/v1/salesmen/{salesmanId}/messages/counts")
    e_2<MessageCountDAO> getMessageCounts(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token);

    /**
     * 获取装修贷款月还款额数值
     *
     * @param telphone   电话号码
     * @param token      token
     * @param salesmanId 业务员ID
     * @return MonthlyRepaymentDAO   月还款测算数值DAO类
     */
    @f_2("decoration/api/v1/salesmen/{salesmanId}/repayment")
    e_2<MonthlyRepaymentDAO> getDecorationRepayment(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @t("feePayer") String feePayer,
            @t("amount") String amount,
            @t("period") String paymentChannel,
            @t("payment") String leaseInfo);

    /**
     * 获取租赁贷款月还款额数值
     */
    @f_2("renting/api/v1/salesmen/{salesmanId}/repayment")
    e_2<MonthlyRepaymentDAO> getRentingRepayment(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @t("feePayer") String feePayer,
            @t("amount") String amount,
            @t("period") String paymentChannel,
            @t("payment") String leaseInfo,
            @t("leaseMonth") int leaseMonth,
            @t("leaseDate") int leaseDate,
            @t("balancePayment") String balancePayment);

    /**
     * 生成申请贷款单
     */
    @o("decoration/api/v1/salesmen/{salesmanId}/loans")
    e_2<LoanDetailDAO> createDecorationLoan(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @f.c.a_2 ac body);

    /**
     * 生成申请贷款单
     */
    @o("renting/api/v1/salesmen/{salesmanId}/loans")
    e_2<LoanDetailDAO> createRentingLoan(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @f.c.a_2 ac body);

    /**
     * 获取租赁贷款单详情
     */
    @f_2("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> getRentingLoan(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId);

    /**
     * 获取装修贷款单详情
     */
    @f_2("decoration/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> getDecorationLoan(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId);

    /**
     * 获取装修贷款单
     */
    @f_2("decoration/api/v2/salesmen/{salesmanId}/loans")
    e_2<LoanItemDAO> getDecorationLoanList(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("type") String type,
            @t("page") String pageNum,
            @t("per") String per);

    /**
     * 获取租赁贷款单
     */
    @f_2("renting/api/v2/salesmen/{salesmanId}/loans")
    e_2<LoanItemDAO> getRentingLoans(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("type") String type,
            @t("page") String pageNum,
            @t("per") String per);

    /**
     * 根据地址获取关联地址信息
     */
    @f_2("renting/api/v1/salesmen/{salesmanId}/contract")
    e_2<LinkedAddressResp> getLinkedAddress(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("address") String address);

    /**
     * 获取装修申请贷款单
     */
    @f_2("decoration/api/v1/salesmen/{salesmanId}/loans/loanList")
    e_2<LoanItemDAO> searchDecorationLoans(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @t("str") String str,
            @t("page") String pageNum,
            @t("per") String per);

    /**
     * 获取租赁申请贷款单
     */
    @f_2("renting/api/v1/salesmen/{salesmanId}/loans/loanList")
    e_2<LoanItemDAO> searchRentingLoans(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @t("str") String str,
            @t("page") String pageNum,
            @t("per") String per);

    /**
     * 更新装修贷款基本信息
     */
    @n("decoration/api/v2/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> patchDecorationLoan(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @f.c.a_2 ac body);

    /**
     * 更新装修贷款基本信息
     */
    @n("decoration/api/v2/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> patchDecorationLoanByPath(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("path") String path);

    /**
     * 更新租赁贷款基本信息
     */
    @n("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> patchRentingLoan(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @f.c.a_2 ac body);

    /**
     * 更新租赁贷款基本信息
     */
    @n("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> patchRentingLeaseInfo(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("leaseInfo") String leaseInfo,
            @t("leaseAddress") String leaseAddress,
            @t("leaseArea") String leaseArea,
            @t("leaseRent") String leaseRent,
            @t("leaseStamp") String leaseStamp
    );

    /**
     * 更新租赁贷款基本信息
     */
    @n("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> patchRentingAgencyInfo(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("agencyInfo") String agencyInfo,
            @t("agencyAddress") String agencyAddress,
            @t("agencyDate") String agencyDate,
            @t("agencyRent") String agencyRent,
            @t("agencyStamp") String agencyStamp,
            @t("agencyReplenish") String agencyReplenish,
            @t("agencySupply") String agencySupply
    );


    /**
     * 删除贷款单
     */
    @b_2("decoration/api/v1/salesmen/{salesmanId}/loans/{loanId}")
    e_2<ApiResponse> deleteDecorationLoan(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId);

    /**
     * 更新装修贷款基本信息
     */
    @n("decoration/api/v2/salesmen/{salesmanId}/loans/{loanId}")
    e_2<LoanDetailDAO> patchDecorationDeposit(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @t("decorateDeposit") String decorateDeposit);

    /**
     * 上传租赁贷款附件
     */
    @f.c.e_2
    @o("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}/upLoadAttach")
    e_2<LoanDetailDAO> uploadRentingAttach(
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId,
            @i("telphone") String telphone,
            @i("token") String token,
            @c_2("identityHold") String identityHold
    );

    /**
     * 查看待还款
     */
    @f_2("decoration/api/v1/salesmen/{salesmanId}/loans/payBack")
    e_2<PayBackResp> getPayBack(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token
    );

    /**
     * 获取装修贷款还款记录
     */
    @f_2("decoration/api/v1/salesmen/{salesmanId}/loans/{loanId}/loanRepayHistory")
    e_2<RepayResp> getDecorationRepayHistory(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId
    );

    /**
     * 获取租赁贷款还款记录
     */
    @f_2("renting/api/v1/salesmen/{salesmanId}/loans/{loanId}/loanRepayHistory")
    e_2<RepayResp> getRentingRepayHistory(
            @i("telphone") String telphone,
            @i("token") String token,
            @s("salesmanId") String salesmanId,
            @s("loanId") String loanId
    );

    /**
     * 获取合同信息
     */
    @f_2("api/v2/salesmen/{salesmanId}/loans/state")
    e_2<ContractResp> getContractState(
            @s("salesmanId") String salesmanId,
            @i("telphone") String telphone,
            @i("token") String token
    );

    /**
     * 获取权限控制信息
     */
    @f_2("renting/api/v1/salesmen/{salesmanId}/loans/config")
    e_2<PermissionResp> getPermissions(
            @s("salesmanId") String salesmanId,
            @i("token") String token
    );
}
