/*
 * Holds one loan contract's details in a single serializable data object: customer identity, lease
 * address and dates, amounts, agent and agency fields, lease content, attachments, repayment
 * history and overdue days. There is no logic, so every value comes straight from whoever builds
 * it.
 */
package com.veltalia.online.ui.model

import java.io.Serializable

/**
 * Every property is non-null and has no default, so each must be supplied, and a null reaching one
 * from outside Kotlin would break its non-null guarantee. Most money fields are Strings, while
 * homeAmount is a Double and deposit and overDueDay are Ints, so arithmetic needs conversion
 * first. Java serialization also requires both lists' elements to be serializable.
 */
data class ContractBean(
        //贷款历史
        var loanRepaymentHistory:List<LoanRepaymentHistoryEntity>
        //审核原因
        ,
        var auditReason: String
        //订单的标题
        , var title: String
        //合同id
        , var id: String
        //客户的名字
        , var userName: String
        //客户的手机
        , var userCellphone: String
        //客户的身份证
        , var userIdentityCard: String
        //租赁地址省
        , var province: String
        //租赁地址市
        , var city: String
        //租赁地址区
        , var town: String
        //租赁地址详细地址
        , var houseAddress: String
        //开始日期
        , var startDate: String
        //结束日期
        , var endDate: String
        //房屋金额
        , var homeAmount: Double
        //申请期数
        , var applyStageCount: String
        //付款方式
        , var payment: String
        //费用付款方
        , var feePayer: String
        //定金
        , var deposit: Int
        //贷款金额
        , var loanAmount: String
        //已付租金
        , var paidRent: String
        //经纪人名字
        , var agentName: String
        //经纪人手机号
        , var agentCellphone: String
        //备注
        , var notes: String
        //每月还款金额
        , var monthlyPayments: String
        //手续费
        , var pounage: String
        //每月租金
        , var monthlyRent: String
        //租金方式
        , var rentType: String
        //装修面积
        , var fixtureArea: String
        , var advisePeriod: String
        , var adviseAmount: String
        //附件列表
        , var loanAttachDetailEntity: List<AttachEntity>
        //装修押金
        , var decorateDeposit: String
        , var agencyInfo: String
        , var agencyAddress: String
        , var agencyDate: String
        , var agencyRent: String
        , var agencyStamp: String
        , var agencyReplenish: String
        , var agencySupply: String
        //租赁内容
        , var leaseInfo: String
        //租赁内容地址
        , var leaseAddress: String
        //租赁内容面积
        , var leaseArea: String
        //租赁内容租金
        , var leaseRent: String
        //租赁内容印章
        , var leaseStamp: String
        //持证人声明
        , var identityHold: String
        //地块
        , var plot: String
        //逾期天数
        , var overDueDay: Int
        //贷款变动
        , var loanChanger: String
        //尾款
        , var balancePayment: String) : Serializable {

}
