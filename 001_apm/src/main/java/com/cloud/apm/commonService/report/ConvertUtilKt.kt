package com.cloud.apm.commonService.report
