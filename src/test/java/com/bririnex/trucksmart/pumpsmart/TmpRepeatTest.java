package com.bririnex.trucksmart.pumpsmart;
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class TmpRepeatTest {
    @org.junit.After public void close() { PumpSmartSession.close(); }
    @org.junit.Test public void r1() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r2() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r3() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r4() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r5() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r6() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r7() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r8() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r9() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r10() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r11() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
    @org.junit.Test public void r12() throws Exception { new PumpSmartErrorsTest().activeCodeElsewhereRestartsTheFlow(); }
}
